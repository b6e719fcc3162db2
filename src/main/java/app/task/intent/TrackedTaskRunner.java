package app.task.intent;

import app.sync2.SyncService;
import app.ui.AppLogger;

public final class TrackedTaskRunner implements Runnable {

    /** The task id */
    public final long taskId;

    /** The task to run */
    public final IntentTask task;

    /** The message logged on failure */
    public final String tag;

    /**
     * @param taskId The task id
     * @param task The task to run
     * @param tag The debug tag
     */
    public TrackedTaskRunner(long taskId, IntentTask task, String tag) {
        this.taskId = taskId;
        this.task = task;
        this.tag = tag;
    }

    /** {@inheritDoc} */
    public void run()  {
        // endTask runs in finally, so every beginTask is paired with an end even when run throws.
        SyncService.INSTANCE.loadTracker.broadcastLocalCallStart(taskId);
        try {
            task.run();

        } catch (Exception e) {
            // Only the tag is logged; the exception does not propagate.
            AppLogger.logError(e, tag);

        } finally {
            SyncService.INSTANCE.loadTracker.broadcastLocalCallEnd(taskId, task.intent);
        }
    }
}
