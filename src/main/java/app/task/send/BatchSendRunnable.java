/*
 * Fans one descriptor out to every recipient chat of a SendDocsEvent. Each chat gets its own
 * message built from the same descriptor and the event's metadata.
 */
package app.task.send;

import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;

public class BatchSendRunnable implements Runnable {

    public final SendDocsEvent task;
    public final byte[] payload;

    public BatchSendRunnable(SendDocsEvent task, byte[] payload) {
        this.task = task;
        this.payload = payload;
    }

    @Override
    public void run() {
        for (Token chatId : task.recipients) {
            SyncService.INSTANCE.messages.createMessage(chatId, (byte) 43, (byte) 0, payload, task.metadata, null, null);
            SyncService.INSTANCE.loadTracker.broadcastMessagesRefresh(chatId, "MessageNew");
        }
        // The flush and task removal happen once after the loop. With no recipients, nothing is
        // created but the task still ends.
        SyncCentral.sendUnsentMessages();
        task.removeFromQueue();
    }
}
