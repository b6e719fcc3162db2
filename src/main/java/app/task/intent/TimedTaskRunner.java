package app.task.intent;

import app.sync2.SyncService;
import app.ui.AppLogger;

public final class TimedTaskRunner implements Runnable {

    /** The task id */
    public final long taskId;

    /** The task to run */
    public final IntentTask task;

    /** The message logged on failure */
    public final String tag;

    /**
     * @param taskId The task id
     * @param task The task to run
     */
    public TimedTaskRunner(long taskId, IntentTask task, String tag) {
        this.taskId = taskId;
        this.task = task;
        this.tag = tag;
    }

    /** {@inheritDoc} */
    public void run()  {
        // The finally block guarantees endTask is called for each beginTask, whether the task
        // succeeds or fails.
        SyncService.INSTANCE.loadTracker.broadcastLocalCallStart(taskId);
        try {
            task.run();

        } catch (Exception e) {
            // Failures are logged under the tag and swallowed.
            AppLogger.logError(e, tag);

        } finally {
            SyncService.INSTANCE.loadTracker.broadcastLocalCallEnd(taskId, task.intent);
        }
    }
}
