/*
 * Click listener for the switch in CheckListItemHolder that calls the holder's handleClick with
 * false each time onClicked runs.
 */
package app.browser.viewholder;

import android.view.View;

import app.contact.activity.ThrottledClickListener;

public class CheckToggleClickListener extends ThrottledClickListener {
	public final CheckListItemHolder holder;

	public CheckToggleClickListener(CheckListItemHolder holder) {
		super();
		this.holder = holder;
	}

	@Override
	public void onClicked(View view) {
		holder.handleClick(false);

	}
}
