package beldetia.jchem.cartridge.server.task;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Resource;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The registry of the server's long operations (index builds, table scans, reactions). A task is registered, under
 * a new id, for the user of the session that started it; the caller follows it by that id and keeps it alive by
 * pinging it. A task with a timeout (seconds, more than 0) that is not pinged for that long is disposed of, as is
 * one that is killed; {@link #removeZombies(String)} disposes of a user's tasks not pinged for the configured
 * zombie timeout ({@link JccConfig#ZOMBIE_TASK_TIMEOUT_KEY}). Disposing of a task disposes of its resource, which
 * in turn calls {@link #dispose()}.
 */
public class TimeWatchedTask {

    private static final Logger logger = Logger.getLogger(TimeWatchedTask.class.getName());

    private static final AtomicLong lastId = new AtomicLong();

    private static final Map<Long, TimeWatchedTask> tasks = new ConcurrentHashMap<>();

    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "task-timeout");
        t.setDaemon(true);
        return t;
    });

    private final long id = lastId.incrementAndGet();

    private final Task task;

    private final SessionInfo sessionInfo;

    private final String userAssignedOpId;

    private final int timeout;

    private final long startTime = System.currentTimeMillis();

    private volatile long lastPing = startTime;

    private ScheduledFuture<?> expiry;

    /**
     * Registers a task.
     *
     * @param timeout seconds without a ping after which the task is disposed of; 0 or less: none
     */
    public TimeWatchedTask(Task task, SessionInfo sessionInfo, String userAssignedOpId, int timeout) {
        this.task = task;
        this.sessionInfo = sessionInfo;
        this.userAssignedOpId = userAssignedOpId;
        this.timeout = timeout;
        tasks.put(id, this);
        schedule();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Task " + id + " registered for " + sessionInfo + ", timeout " + timeout + " s");
        }
    }

    /**
     * @return the task of the id, or null if there is none (any more)
     */
    public static TimeWatchedTask get(long id) {
        return tasks.get(id);
    }

    public long getId() {
        return id;
    }

    public Resource getResource() {
        return task.getResource();
    }

    /**
     * Keeps the task alive: its timeout starts again.
     *
     * @return the id of the task
     */
    public long ping() {
        lastPing = System.currentTimeMillis();
        schedule();
        return id;
    }

    private synchronized void schedule() {
        if (expiry != null) {
            expiry.cancel(false);
        }
        if (timeout > 0 && tasks.containsKey(id)) {
            expiry = timer.schedule(() -> {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Task " + id + " timed out after " + timeout + " s");
                }
                kill();
            }, timeout, TimeUnit.SECONDS);
        }
    }

    /**
     * Removes the task from the registry; its resource calls this when it is disposed of.
     */
    public synchronized void dispose() {
        tasks.remove(id);
        if (expiry != null) {
            expiry.cancel(false);
        }
    }

    /**
     * Disposes of the task of the id and its resource; nothing if there is no such task.
     */
    public static void dispose(long id) throws Exception {
        TimeWatchedTask t = tasks.get(id);
        if (t != null) {
            try {
                t.getResource().dispose();
            } finally {
                t.dispose();
            }
        }
    }

    private boolean kill() {
        try {
            dispose(id);
            return true;
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Disposing of task " + id + ": " + e.getMessage(), e);
            }
            return false;
        }
    }

    private boolean isOf(String userId) {
        return userId == null || userId.equalsIgnoreCase(sessionInfo.getUserName());
    }

    private TaskInfo getTaskInfo() {
        TaskInfo info = new TaskInfo();
        info.id = id;
        info.userName = sessionInfo.getUserName();
        info.jccSessionId = sessionInfo.getSessionId();
        info.userAssignedOpId = userAssignedOpId;
        info.startTime = new Timestamp(startTime);
        info.lastRescheduled = new Timestamp(lastPing);
        info.timeout = timeout;
        try {
            info.description = task.getDescription();
            Long memory = getResource().getMemoryUsage();
            info.memoryUsed = memory == null ? -1 : memory;
        } catch (Exception e) {
            info.description = String.valueOf(e.getMessage());
        }
        return info;
    }

    /**
     * @param userId the user whose tasks are asked for; null: every user
     */
    public static TaskInfo[] getTaskInfos(String userId) {
        List<TaskInfo> infos = new ArrayList<>();
        for (TimeWatchedTask t : tasks.values()) {
            if (t.isOf(userId)) {
                infos.add(t.getTaskInfo());
            }
        }
        return infos.toArray(new TaskInfo[0]);
    }

    /**
     * Disposes of a task of the user.
     *
     * @param userId the user; null: any user
     * @return 1 if the task was disposed of, 0 if the user has no such task or it could not be disposed of
     */
    public static int killTask(String userId, Long taskId) {
        TimeWatchedTask t = tasks.get(taskId);
        return t != null && t.isOf(userId) && t.kill() ? 1 : 0;
    }

    /**
     * Disposes of the user's tasks that were not pinged for the zombie timeout.
     *
     * @param userId the user; null: every user
     * @return the number of tasks disposed of
     */
    public static int removeZombies(String userId) throws IOException {
        long limit = System.currentTimeMillis() - 1000L * JccConfig.getInstance().getInt(
                JccConfig.ZOMBIE_TASK_TIMEOUT_KEY, JccConfig.DEFAULT_ZOMBIE_TASK_TIMEOUT);
        int removed = 0;
        for (TimeWatchedTask t : tasks.values()) {
            if (t.isOf(userId) && t.lastPing < limit && t.kill()) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * Writes the registered tasks to the log.
     */
    public static void listActiveTasks() {
        if (logger.isLoggable(Level.INFO)) {
            StringBuilder b = new StringBuilder(tasks.size() + " active task(s)");
            for (TaskInfo info : getTaskInfos(null)) {
                b.append("\n  ").append(info);
            }
            logger.info(b.toString());
        }
    }

    /**
     * @return the estimated memory of an int array of the length, in bytes
     */
    public static long intArrayMemory(int length) {
        return 16 + 4L * length;
    }
}
