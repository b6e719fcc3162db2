/*
 * A Runnable whose run clears the contact's subscription mark and sends the contact unsubscribe
 * through SyncChatHandler.
 */
package app.sync.chat;

import app.token.Token;

/**
 * Stops following a contact's data.
 */
public final class RemoveTask implements Runnable {
    public final Token contactId;

    public RemoveTask(Token contactId) {
        this.contactId = contactId;
    }

    @Override
    public void run() {
        SyncChatHandler.unsubscribeContact(this.contactId);
    }
}
