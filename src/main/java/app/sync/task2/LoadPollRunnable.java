/*
 * Retries loading the poll for a poll upload task from the poll store, then submits the task again
 * if a poll was found and dequeues it otherwise.
 */
package app.sync.task2;

import app.sync2.SyncService;

public class LoadPollRunnable implements Runnable {

    public final PollUploadTask task;

    public LoadPollRunnable(PollUploadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        PollUploadTask upload = task;
        if (upload.poll == null) {
            upload.poll = SyncService.INSTANCE.dbPollCentral.fetch(upload.pollItem);
        }
        if (upload.poll != null) upload.submit();
        else upload.removeFromQueue();
    }

}
