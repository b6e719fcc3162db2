/*
 * Opens the status editor from a header on a throttled click, but only when the host activity
 * allows editing and has no sub-head text. The header's contact is compared with getSingleUserId
 * to choose between the editor with no label and the editor with the stored label. A null contact
 * always takes the label path.
 */
package app.browser.viewholder;

import android.view.View;

import app.contact.activity.BaseContactActivity;
import app.contact.activity.ThrottledClickListener;
import app.ui.util.ActivityLauncher;

/**
 * Opens the status editor: with the saved status for the signed-in user, otherwise with label.
 */
public class ShareClickListener extends ThrottledClickListener {

    public final HeaderViewHolder owner;
    public final String label;

    public ShareClickListener(HeaderViewHolder owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public void onClicked(View v) {
        // The cast assumes the host is a BaseContactActivity.
        BaseContactActivity activity = ((BaseContactActivity) owner.host.hostActivity);
        if (activity.canEdit() && activity.getSubHeadText() == null) {
            if (owner.contact != null && ActivityLauncher.getSingleUserId().equals(owner.contact)) {
                ActivityLauncher.openStatusEditor(owner.host.hostActivity);
            } else
                ActivityLauncher.openStatusEditor(owner.host.hostActivity, label);
        }
    }
}
