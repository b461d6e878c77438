/*
 * Holds one task's ids, owner, description and timing figures in public, mutable fields that
 * callers set directly, and is Serializable so the whole record travels as one value.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A long-running task, as the task lists of the admin tools show it.
 */
public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public long id;

    public String userName;

    public String description;

    public Timestamp startTime;

    public long memoryUsed;

    public int timeout;

    public Timestamp lastRescheduled;

    public String jccSessionId;

    public String userAssignedOpId;

    @Override
    public String toString() {
        // Omits the timestamps, memory figure and timeout.
        return "TaskInfo[id=" + id + ", userName=" + userName + ", jccSessionId=" + jccSessionId
                + ", userAssignedOpId=" + userAssignedOpId + ", description=" + description + "]";
    }
}
