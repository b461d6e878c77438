package beldetia.jchem.cartridge.server.task;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Resource;

/**
 * A long operation that a {@link TimeWatchedTask} keeps track of: its description for the task lists, its id and
 * the resource it holds for the caller.
 */
public interface Task {

    String getDescription() throws Exception;

    long getId();

    Resource getResource();
}
