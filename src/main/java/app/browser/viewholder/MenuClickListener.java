/*
 * Opens the header's photo menu on a throttled click, without the edit-permission check that the
 * share and text listeners apply.
 */
package app.browser.viewholder;

import android.view.View;

import app.contact.activity.ThrottledClickListener;

public class MenuClickListener extends ThrottledClickListener {

    public final HeaderViewHolder owner;
    public MenuClickListener(HeaderViewHolder owner) {this.owner = owner;}

    @Override
    public void onClicked(View v) {
        HeaderViewHolder.showMenu(owner);
    }
}
