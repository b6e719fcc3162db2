/*
 * Click listener that opens the photo action dialog of its CreatorHeaderHolder through the static
 * openMenu whenever onClicked runs.
 */
package app.browser.viewholder;

import android.view.View;

import app.contact.activity.ThrottledClickListener;

public class CreatorMenuClickListener extends ThrottledClickListener {
	public final CreatorHeaderHolder creatorHeader;

	public CreatorMenuClickListener(CreatorHeaderHolder creatorHeaderHolder) {
		super();
		this.creatorHeader = creatorHeaderHolder;
	}

	@Override
	public void onClicked(View view) {
		CreatorHeaderHolder.openMenu(creatorHeader);
	}
}
