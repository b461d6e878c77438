/*
 * Holds one prepared reaction run: the reaction input, the Reactor configured from it, and the
 * per-reaction settings that ReactDataCache derives from the options. InteropReactor reads the
 * reactor, the id tag info and the permute flag from it. ReactDataCache uses the key to return the
 * object to its pool.
 */
package beldetia.jchem.cartridge.interop.reactor;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.reaction.Reactor;

public class CachedReactData implements InteropReactorConsts {
	private InputData reaction;
	private Reactor reactor;
	private int method;
	private boolean permuteReactants;
	private SynthCodeInfo synthCodeInfo;
	private boolean ignoreErrors;
	/**
	 * Cache key the object was created under; pushReactData recycles the object under this value.
	 */
	private String key;
	
	public Reactor getReactor() {
		return reactor;
	}
	public void setReactor(Reactor reactor) {
		this.reactor = reactor;
	}
	public SynthCodeInfo getSynthCodeInfo() {
		return synthCodeInfo;
	}
	public void setSynthCodeInfo(SynthCodeInfo tagInfo) {
		this.synthCodeInfo = tagInfo;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public boolean isPermuteReactants() {
		return permuteReactants;
	}
	public void setPermuteReactants(boolean permuteReactants) {
		this.permuteReactants = permuteReactants;
	}
	public int getMethod() {
		return method;
	}
	public void setMethod(int method) {
		this.method = method;
	}
	public synchronized boolean isIgnoreErrors() {
		return ignoreErrors;
	}
	public synchronized void setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}
	public InputData getReaction() {
		return reaction;
	}
	public void setReaction(InputData reaction) {
		this.reaction = reaction;
	}
}
