/*
 * A Runnable whose run clears the contact's online subscription mark and sends the online
 * unsubscribe through SyncChatHandler.
 */
package app.sync.chat;

import app.token.Token;

/**
 * Stops following a contact's presence.
 */
public final class ReleaseTask implements Runnable {
    public final Token contactId;

    public ReleaseTask(Token contactId) {
        this.contactId = contactId;
    }

    @Override
    public void run() {
        SyncChatHandler.unsubscribeOnline(this.contactId);
    }
}
