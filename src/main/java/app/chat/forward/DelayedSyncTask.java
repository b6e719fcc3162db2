/*
 * Runnable that adds a tag to the message store for a session, then broadcasts a poll refresh for
 * a separate cleanup key; the constructor only stores its five inputs.
 */
package app.chat.forward;

import app.sync2.SyncService;
import app.token.Token;
import contact.ContactId;

public final class DelayedSyncTask implements Runnable {

    public final ContactId sourceHandle;
    /**
     * Passed to addTag as data; run itself does not wait.
     */
    public final long delayMillis;
    public final Token recipientKey;
    public final Token cleanupKey;
    public final Token sessionKey;

    public DelayedSyncTask(Token sessionKey, ContactId sourceHandle, long delayMillis, Token recipientKey, Token cleanupKey) {
        this.sessionKey = sessionKey;
        this.sourceHandle = sourceHandle;
        this.delayMillis = delayMillis;
        this.recipientKey = recipientKey;
        this.cleanupKey = cleanupKey;
    }

    @Override
    public void run() {
        // Runs before the broadcast so the tag is already stored when the refresh goes out.
        SyncService.INSTANCE.messages.addTag(this.sessionKey, this.sourceHandle, this.delayMillis, this.recipientKey);
        SyncService.INSTANCE.loadTracker.broadcastPollRefresh(this.cleanupKey);
    }
}
