/*
 * Fans one descriptor out to every recipient chat of a SendVideoEvent. Each chat gets its own
 * message built from the same descriptor and the event's metadata.
 */
package app.task.send;

import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;

public class RecipientSendRunnable implements Runnable {

    public final SendVideoEvent task;
    public final byte[] payload;

    public RecipientSendRunnable(SendVideoEvent task, byte[] payload) {
        this.task = task;
        this.payload = payload;
    }

    @Override
    public void run() {
        for (Token chatId : task.recipients) {
            SyncService.INSTANCE.messages.createMessage(chatId, (byte) 35, (byte) 0, payload, task.metadata, null, null);
            SyncService.INSTANCE.loadTracker.broadcastMessagesRefresh(chatId, "MessageNew");
        }
        // The flush and task removal run once after the loop. An empty recipient list still ends
        // the task.
        SyncCentral.sendUnsentMessages();
        task.removeFromQueue();
    }
}
