/*
 * Fans one sticker descriptor out to every recipient chat of a StickerSendTask. Each chat gets a
 * message with the task's own payload as extra data.
 */
package app.task.send;

import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;

public class StickerSendRunnable implements Runnable {

    public final StickerSendTask task;
    public final byte[] payload;

    public StickerSendRunnable(StickerSendTask task, byte[] payload) {
        this.task = task;
        this.payload = payload;
    }

    @Override
    public void run() {
        for (Token chatId : task.recipients) {
            SyncService.INSTANCE.messages.createMessage(chatId, (byte) 39, (byte) 0, payload, task.payload, null, null);
            SyncService.INSTANCE.loadTracker.broadcastMessagesRefresh(chatId, "MessageNew");
        }
        // Ending the task here is what completes StickerSendTask's success path, since its doWork
        // returns without removing itself.
        SyncCentral.sendUnsentMessages();
        task.removeFromQueue();
    }
}
