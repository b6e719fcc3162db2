/*
 * Stores one outgoing message for the audio task's chat from a prebuilt descriptor, tells
 * listeners the chat has a new message, then flushes unsent messages.
 */
package app.task.send;

import app.sync2.SyncCentral;
import app.sync2.SyncService;

public class AudioSendRunnable implements Runnable {

    public final AudioSendTask task;
    public final byte[] payload;

    public AudioSendRunnable(AudioSendTask task, byte[] payload) {
        this.task = task;
        this.payload = payload;
    }

    @Override
    public void run() {
        // The descriptor goes in as the message body, next to the payload the task captured from
        // its file item.
        SyncService.INSTANCE.messages.createMessage(task.message, (byte) 42, (byte) 0, payload, task.payload, null, null);
        SyncService.INSTANCE.loadTracker.broadcastMessagesRefresh(task.message, "MessageNew");
        SyncCentral.sendUnsentMessages();
        // Ending the task here, not in doWork, keeps it queued until the message really exists.
        task.removeFromQueue();
    }
}
