/*
 * Chooses between two actions for a conversation token, based on whether the shared contact list
 * knows it.
 */
package app.contact.activity;

import android.os.Bundle;

import app.token.Token;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

// open the chat with this token
public final class ConversationOpenTask implements Runnable {
    public final Token conversation;
    public final long id;

    public ConversationOpenTask(Token conversation, long id) {
        this.conversation = conversation;
        this.id = id;
    }

    @Override
    public void run() {
        SyncService appHandler = SyncService.INSTANCE;
        // An unknown contact goes through ActivityLauncher.runWithBundle with a null bundle; for a
        // known one, the load tracker broadcasts a poll form for this id.
        if(appHandler.contacts.findContact(conversation) == null) {
            Bundle dummy = null;
            ActivityLauncher.runWithBundle(id, conversation, dummy);
        } else {
            appHandler.loadTracker.broadcastPollShowForm(id, conversation);
        }
    }
}
