package app.task.core;

import app.client.sync2.metrics.Metrics;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.ToastTask;
import app.util.TextUtils2;

/**
 * Base unit of work for the download queue. Ordering uses the type rank first, then the priority,
 * then the submission sequence.
 */
public abstract class Task implements Runnable, Comparable {

    /** The task priority */
    public final TaskPriority priority;

    /** The task key */
    public final TaskKey key;

    /** A sequential id for the task */
    public long taskId;

    /** The cancelled flag */
    public volatile boolean cancelled;

    /**
     * Ctor
     * @param priority The priority
     * @param key The task key
     */
    public Task(TaskPriority priority, TaskKey key) {
        this.priority = priority;
        this.key = key;
    }

    /**
     * Gets the tasks name
     * @return The name
     */
    public abstract String getTaskName();

    /**
     * For mergeable tasks which can be run in conjuction with another task instance
     * @return True if the task is mergable
     */
    public boolean isMergeable() {
        return false;
    }

    /**
     * Compare task priorities
     * @param other The other task to compare
     * @return The comparison result
     */
    public int compareTo(Object other) {
        Task otherTask = (Task)other;
        // A higher type rank gives a smaller result, so foreground tasks sort before network tasks
        // under natural order.
        int d = otherTask.getTypeRank() - getTypeRank();
        if (d == 0) {
            if (priority == otherTask.priority) {
                // Equal priorities fall back to the sequence id. The cast to int can wrap if two
                // ids are more than about 2^31 apart.
                d = (int) (taskId - otherTask.taskId);
            } else {
                // For unequal priorities, rank by priority
                d = otherTask.priority.ordinal() - priority.ordinal();
            }
        }
        return d;
    }

    /**
     * Submit the task for execution
     */
    public void submit() {
        // A cancelled task is taken off the queue instead of being offered again.
        if (!cancelled) {
            SyncService.INSTANCE.downloadQueue.offer(this);
         } else {
            removeFromQueue();
        }
    }

    /**
     * Cancels the task
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Remove the task from the download queue
     */
    public void removeFromQueue() {
        SyncService.INSTANCE.downloadQueue.remove(this);
    }

    /**
     * The task to do
     */
    public abstract void doWork();

    /**
     * Run the task
     */
    public final void run() {
        // Any exception from doWork is logged and shown as a toast and never propagates to the
        // executor. Failed runs record no metric.
        try {
            long startTime = System.currentTimeMillis();
            doWork();
            long workTime = System.currentTimeMillis() - startTime;
            Metrics.taskMetric(getTaskName()).record(workTime);

        } catch (Exception e) {
            AppLogger.logError(e, "Task = %s", toString());
            String errorText = getTaskName() + " failed";
            Runnable showToast = new ToastTask(errorText);
            AndroidUtils.mainHandler.post(showToast);
        }
    }

    /**
     * Gets the task rank for priority comparison
     *
     * @return A rank value. Greater value means higher importance
     */
    public final int getTypeRank() {
        // ForegroundTask is checked first, so a class implementing both marker interfaces ranks 2.
        if (this instanceof ForegroundTask) {
            return 2;

        }else if (!(this instanceof NetworkTask)) {
            return 1;

        } else {
            return 0;
        }
    }


    /**
     * Returns a string representation of this task
     * @return The task description
     */
    @Override
    public String toString() {
        return TextUtils2.formatUs("%s, taskId = %d, key = [%s]",
                getClass().getSimpleName(),
                taskId,
                key.toString());
    }

}
