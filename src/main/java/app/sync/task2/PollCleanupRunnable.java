/*
 * Marks status groups 1 and 2 with state 4 for a poll upload task, and dequeues the task even if
 * an update throws.
 */
package app.sync.task2;

public class PollCleanupRunnable implements Runnable {

    public final PollUploadTask task;

    public PollCleanupRunnable(PollUploadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.statusReporter.updateAll((byte) 1, (byte) 4);
            task.statusReporter.updateAll((byte) 2, (byte) 4);
        } finally {
            task.removeFromQueue();
        }
    }

}
