/*
 * Tracks a search's lifecycle from NOT_STARTED to RUNNING to COMPLETED, with ABORTED reachable
 * before completion. Every method is synchronized on the instance.
 */
package beldetia.jchem.cartridge.servlets.search;

/**
 * Basic lifecycle status of a search
 */
class Status {
	private enum State {
		NOT_STARTED, RUNNING, COMPLETED, ABORTED
	}

	private State state = State.NOT_STARTED;

	synchronized boolean isStarted() {
		return state != State.NOT_STARTED;
	}

	synchronized boolean isRunning() {
		return state == State.RUNNING;
	}

	synchronized boolean isAborted() {
		return state == State.ABORTED;
	}

	synchronized boolean isCompleted() {
		return state == State.COMPLETED;
	}

	/**
	 * Only NOT_STARTED moves to RUNNING; COMPLETED or RUNNING throws, and ABORTED stays unchanged
	 * without error.
	 */
	synchronized void setRunning() {
		if (state == State.COMPLETED) {
			throw new IllegalArgumentException("Already COMPLETED");
		}
		if (state == State.RUNNING) {
			throw new IllegalArgumentException("Already RUNNING");
		}
		if (state == State.NOT_STARTED) {
			state = State.RUNNING;
		}
	}

	synchronized void setAborted() {
        // aborts if not started yet or still running; a completed status stays completed
		if (!isStarted() || isRunning()) {
			state = State.ABORTED;
		}
	}

	/**
	 * ABORTED stays aborted without error and NOT_STARTED throws. Only RUNNING becomes COMPLETED,
	 * so a repeated call does nothing.
	 */
	synchronized void setCompleted() {
		if (isAborted()) {
			return;
		}
		if (!isStarted()) {
			throw new IllegalStateException("Not yet started");
		}
		if (isRunning()) {
			state = State.COMPLETED;
		}
	}
}
