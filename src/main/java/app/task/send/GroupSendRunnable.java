/*
 * Fans one descriptor out to every recipient chat of a SendFilesTask. Each chat gets its own
 * message built from the same descriptor and the task's metadata.
 */
package app.task.send;

import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;

public class GroupSendRunnable implements Runnable {

    public final SendFilesTask task;
    public final byte[] payload;

    public GroupSendRunnable(SendFilesTask task, byte[] payload) {
        this.task = task;
        this.payload = payload;
    }

    @Override
    public void run() {
        for (Token chatId : task.recipients) {
            SyncService.INSTANCE.messages.createMessage(chatId, (byte) 34, (byte) 0, payload, task.metadata, null, null);
            SyncService.INSTANCE.loadTracker.broadcastMessagesRefresh(chatId, "MessageNew");
        }
        // The flush and task removal happen once after the loop. An empty recipient array still
        // ends the task.
        SyncCentral.sendUnsentMessages();
        task.removeFromQueue();
    }
}
