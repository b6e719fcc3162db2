/*
 * Throttled click handler for the admin bar's forward button; it calls appendLink with the bar's
 * context, which must be an ActionBarActivityBase, its chat token and "ForwardChannel".
 */
package app.chat.input;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.ui.util.ActivityLauncher;

public class ForwardClickListener extends ThrottledClickListener {

    public final AdminInputBar inputBar;

    public ForwardClickListener(AdminInputBar inputBar) {
        this.inputBar = inputBar;
    }

    @Override
    public void onClicked(View v) {
        ActivityLauncher.appendLink((ActionBarActivityBase) inputBar.context, inputBar.chatContext, "ForwardChannel");
    }
}
