/*
 * Click listener that opens the status editor for its stored target name from the host activity of
 * its holder.
 */
package app.browser.viewholder;

import android.view.View;

import app.contact.activity.ThrottledClickListener;
import app.ui.util.ActivityLauncher;

public class OpenClickListener extends ThrottledClickListener {
	public final SelectableViewHolder creatorHeader;
	public final String target;

	public OpenClickListener(SelectableViewHolder creatorHeaderHolder, String mediaTypeName) {
		super();
		this.creatorHeader = creatorHeaderHolder;
		this.target = mediaTypeName;
	}

	@Override
	public void onClicked(View view) {
		ActivityLauncher.openStatusEditor(creatorHeader.host.hostActivity, target);
	}
}
