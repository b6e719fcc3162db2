/*
 * Menu item handler that opens the mute dialog for a conversation with a MuteAction whose
 * onApplied does nothing. It returns true, so the click counts as consumed.
 */
package app.contact.activity;

import android.app.Activity;
import android.view.MenuItem;

import app.token.Token;
import app.ui.util.ActivityLauncher;

public final class MuteMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final Activity activity;
    public final Token conversation;

    public MuteMenuItemListener(Activity activity, Token conversation) {
        this.activity = activity;
        this.conversation = conversation;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        ActivityLauncher.showMuteDialog(activity, conversation, new MuteAction(null) {
            @Override
            public void onApplied() {
            }
        });
        return true;
    }
}
