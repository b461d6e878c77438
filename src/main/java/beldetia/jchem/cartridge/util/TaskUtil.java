/*
 * Lists and cancels database tasks through SQL calls on a JDBC connection the caller supplies.
 * getTaskInfoList turns each row of the jcf.t_get_taskinfo table function into a TaskInfo. The two
 * kill-by-match methods scan that list for the first task of a given JCC session whose operation
 * id equals, or whose description contains, a given value, and pass its id to killTask. killTask
 * calls jcc_admin.kill_task and reports whether it returned 1, and checkTaskKilledException sorts
 * out SQL errors that mean a task was killed.
 */
package beldetia.jchem.cartridge.util;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskUtil {
    private static final Logger logger =
        Logger.getLogger(TaskUtil.class.getName());

    private TaskUtil() {
    }

    /**
     * Checked error raised by getJccSessionId and killTask when their select returns no row.
     */
    public static class TaskManagementException extends Exception {
        public TaskManagementException(String msg) {
            super(msg);
        }
    }

    /**
     * Runs the table function once and copies the columns of each row, in row order, into a new
     * TaskInfo. No tasks gives an empty list. Statement and result set are closed by
     * try-with-resources, even on SQLException.
     */
    public static List<TaskInfo> getTaskInfoList(Connection conn)
            throws SQLException {
        String sql = "select * from table(jcf.t_get_taskinfo())";

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            List<TaskInfo> taskList = new ArrayList<TaskInfo>();

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    TaskInfo taskInfo = new TaskInfo();

                    taskInfo.id = rs.getInt("id");
                    taskInfo.userName = rs.getString("user_name");
                    taskInfo.description = rs.getString("description");
                    taskInfo.startTime = rs.getTimestamp("start_time");
                    taskInfo.memoryUsed = rs.getLong("estim_memory_use");
                    taskInfo.timeout = rs.getInt("timeout");
                    taskInfo.lastRescheduled =
                        rs.getTimestamp("last_rescheduled");
                    taskInfo.jccSessionId = rs.getString("jcc_session_id");
                    taskInfo.userAssignedOpId =
                        rs.getString("user_assigned_op_id");

                    taskList.add(taskInfo);
                }
            }

            return taskList;
        }
    }

    /**
     * Reads the JCC session id with a one-row select on dual. An empty result raises
     * TaskManagementException instead of returning null.
     */
    public static String getJccSessionId(Connection conn)
            throws SQLException, TaskManagementException {
        String sql = "select jchem_core_pkg.get_jcc_session_id from dual";

        try (Statement stmt = conn.createStatement()) {
            try (ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        }

        throw new TaskManagementException("No JCC session ID returned");
    }

    public static boolean killTaskByOpId(Connection conn, String jccSessionId,
                                         String userAssignedOpId)
            throws SQLException, TaskManagementException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("jccSessionId=" + jccSessionId + ", userAssignedOpId=" +
                    userAssignedOpId);
        }

        // A fresh snapshot is fetched on every call, so a task started after this point is not
        // seen.
        List<TaskInfo> taskList = getTaskInfoList(conn);

        for (TaskInfo taskInfo : taskList) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Processing " + taskInfo + "...");
            }

            // The null check skips tasks that have no user-assigned id. The first match wins, and
            // later matches in the list are left untouched.
            if (taskInfo.jccSessionId.equals(jccSessionId) &&
                    taskInfo.userAssignedOpId != null &&
                    taskInfo.userAssignedOpId.equals(userAssignedOpId)) {
                return killTask(conn, taskInfo.id);
            }
        }

        // Logged with a new Exception so that the log records the caller's stack trace.
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO,
                    "Couldn't find task: jccSessionId=" + jccSessionId +
                            ", userAssignedOpId=" + userAssignedOpId,
                    new Exception());
        }

        // false means no task matched; when one matches, killTask's own result is returned
        // instead.
        return false;
    }

    /**
     * Same scan as killTaskByOpId, but it matches the first task of the session whose description
     * contains descFragment as a substring, e.g. fragment "index" matches description "create
     * index X".
     */
    public static boolean killTaskByDescFragm(Connection conn,
                                              String jccSessionId, 
                                              String descFragment)
            throws SQLException, TaskManagementException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("jccSessionId=" + jccSessionId + ", descFragment=" + 
                    descFragment);
        }

        List<TaskInfo> taskList = getTaskInfoList(conn);

        for (TaskInfo taskInfo : taskList) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Processing " + taskInfo + "...");
            }
            if (taskInfo.jccSessionId.equals(jccSessionId) && 
                taskInfo.description.contains(descFragment)) {
                return killTask(conn, taskInfo.id);
            }
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO,
                    "Couldn't find task: jccSessionId=" + jccSessionId +
                            ", descFragment=" + descFragment,
                    new Exception());
        }
        return false;
    } 
    
    /**
     * Returns true only when jcc_admin.kill_task returns exactly 1 for this id; any other number
     * gives false.
     */
    public static boolean killTask(Connection conn, long taskId)
            throws SQLException, TaskManagementException {
        String sql = "select jcc_admin.kill_task(?) from dual";

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, taskId);

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1) == 1;
                }
            }
        }

        throw new TaskManagementException("No result set for " + sql);
    }

    /**
     * We treat the following cases as if the task was killed:<ul>
     * <li>ORA-29902, ORA-29903 or ORA-29904 wrapping ORA-20107 raised by
     * the indextype code.</li></ul>
     * Any other exception is rethrown.
     */
    public static boolean checkTaskKilledException(Connection conn,
                                                SQLException sqlException)
            throws SQLException {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "checking exception", sqlException);
        }

        // Each of the three accepted codes counts only with ORA-20107 in the message text; code
        // 29902 with a message lacking it falls through and is rethrown.
        if (sqlException.getErrorCode() == 29902 &&
                sqlException.getMessage().contains("ORA-20107")) {
            return true;
        }

        if (sqlException.getErrorCode() == 29903 &&
                sqlException.getMessage().contains("ORA-20107")) {
            return true;
        }

        if (sqlException.getErrorCode() == 29904 &&
                sqlException.getMessage().contains("ORA-20107")) {
            return true;
        }

        // Every other error propagates, so the method either returns true or throws, and never
        // returns false.
        throw sqlException;
    }
}
