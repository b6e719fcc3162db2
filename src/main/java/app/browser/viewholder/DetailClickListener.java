/*
 * Handles a throttled click on a row's trailing text: it looks up the row's item through the
 * adapter and, for header items only, starts the contact-field lookup from the hosting activity.
 */
package app.browser.viewholder;

import android.view.View;

import app.contact.activity.ThrottledClickListener;
import app.library.tree.Item;
import app.ui.util.ActivityLauncher;

public class DetailClickListener extends ThrottledClickListener {

    public final NoPhotoViewHolder holder;

    public DetailClickListener(NoPhotoViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClicked(View v) {
        SelectableAdapter host = holder.host;
        Item item = host.getSelectableItem(holder.getPosition());
        if (item.isHeader()) {
            ActivityLauncher.findContactField(host.hostActivity, (String) null);
        }
    }
}
