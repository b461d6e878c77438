package beldetia.jchem.cartridge.server.task;

import beldetia.jchem.cartridge.rmi.impl.RemoteServerObjectAdapter;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Resource;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A task whose resource is handed to the caller as a remote object (a table scan, a reaction's products): the
 * resource is exported to the RMI runtime (on <code>jchem.server.rmi.port</code>, any free port if unset) while the
 * task is registered, and unexported when it is disposed of.
 */
public class RemoteTask extends TimeWatchedTask {

    private static final Logger logger = Logger.getLogger(RemoteTask.class.getName());

    private final Resource resource;

    /**
     * @param timeout seconds without a ping after which the resource is disposed of; 0 or less: none
     */
    public RemoteTask(Resource resource, SessionInfo sessionInfo, String userAssignedOpId, int timeout)
            throws IOException {
        this(new ResourceTask(resource), sessionInfo, userAssignedOpId, timeout);
    }

    private RemoteTask(ResourceTask task, SessionInfo sessionInfo, String userAssignedOpId, int timeout)
            throws IOException {
        super(task, sessionInfo, userAssignedOpId, timeout);
        task.id = getId();
        this.resource = task.resource;
        try {
            RemoteServerObjectAdapter.export(resource);
        } catch (IOException | RuntimeException e) {
            super.dispose();
            throw e;
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        try {
            RemoteServerObjectAdapter.unexport(resource);
        } catch (IOException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Task " + getId() + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * The task of a resource: described by it.
     */
    private static final class ResourceTask implements Task {

        private final Resource resource;

        private long id;

        ResourceTask(Resource resource) {
            this.resource = resource;
        }

        @Override
        public String getDescription() throws Exception {
            return resource.getDescription();
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public Resource getResource() {
            return resource;
        }
    }
}
