/*
 * Throttled click handler for the admin bar's unblock button: it takes the activity id from the
 * bar's context, which must be an ActionBarActivityBase, and runs task 61 with a null argument and
 * the host fragment's chat id.
 */
package app.chat.input;

import android.view.View;

import app.chat.action.ChatListFragment;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.ui.util.ActivityLauncher;

public class UnblockClickListener extends ThrottledClickListener {

    public final AdminInputBar inputBar;

    public UnblockClickListener(AdminInputBar inputBar) {
        this.inputBar = inputBar;
    }

    @Override
    public void onClicked(View v) {
        ActionBarActivityBase activity = (ActionBarActivityBase) inputBar.context;
        long activityId = activity.getActivityId();
        ActivityLauncher.runTaskWithRecipients(activityId, (byte) 61, null, ((ChatListFragment) inputBar.host).chatId);
    }
}
