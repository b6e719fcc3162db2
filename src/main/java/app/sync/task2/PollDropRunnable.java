/*
 * Marks status groups 1 and 2 with state 3 for a dropped poll upload and dequeues it, all while
 * holding the task's monitor, the same lock removeFromQueue takes.
 */
package app.sync.task2;

public class PollDropRunnable implements Runnable {

    public final PollUploadTask task;

    public PollDropRunnable(PollUploadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (task) {
            task.statusReporter.updateAll((byte) 1, (byte) 3);
            task.statusReporter.updateAll((byte) 2, (byte) 3);
            task.removeFromQueue();
        }
    }

}
