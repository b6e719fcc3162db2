/*
 * Opens the name editor with a fixed message on a throttled click. Like the share listener, it
 * runs only when the owner's host allows editing and has no sub-head text. The check reads the
 * owner's host activity, while the editor launches on the separately supplied activity, so the two
 * may differ.
 */
package app.browser.viewholder;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.BaseContactActivity;
import app.contact.activity.ThrottledClickListener;
import app.ui.util.ActivityLauncher;

public class TextActionClickListener extends ThrottledClickListener {
    public final HeaderViewHolder owner;
    public final ActionBarActivityBase holder;
    public final String message;

    public TextActionClickListener(HeaderViewHolder owner, ActionBarActivityBase holder, String message) {
        this.owner = owner;
        this.holder = holder;
        this.message = message;
    }

    @Override
    public void onClicked(View v) {
        BaseContactActivity activity = ((BaseContactActivity) owner.host.hostActivity);
        if (activity.canEdit() && activity.getSubHeadText() == null)
            ActivityLauncher.launchNameEditor(holder, message);
    }
}
