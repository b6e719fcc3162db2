/*
 * Runnable that starts the chat screen for the token held in conversation, using the activity it
 * was built with.
 */
package app.contact.activity;

import android.content.Intent;

import com.lorvalix.view.chat.ChatActivity;

import app.token.Token;
import app.ui.util.ActivityLauncher;

// open the chat activity for the conversation
public class ChatLauncher implements Runnable {
    /**
     * Must be set before each run, because run clears it afterwards.
     */
    public Token conversation;
    public ActionBarActivityBase activity;
    public boolean fromShare;

    public ChatLauncher(ActionBarActivityBase activity) {
        fromShare = false;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isFromShare", fromShare);
            ActivityLauncher.putEncodedUserExtra(intent, "ChatId", conversation);
            activity.startActivity(intent);
        } finally {
            // Cleared in finally so a later run never reuses a stale token, even when
            // startActivity throws.
            conversation = null;
        }
    }
}
