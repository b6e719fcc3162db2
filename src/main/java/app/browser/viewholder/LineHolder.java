/*
 * Separator row: inflates the line layout and tags it NoDivider.
 */
package app.browser.viewholder;

import android.view.ViewGroup;

import com.lorvalix.R;

import app.ui.AndroidUtils;

public class LineHolder extends SelectableViewHolder {
	public LineHolder(ViewGroup parent, SelectableAdapter host) {
		super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_line), host);
		itemView.setTag("NoDivider");
		// Removes the row's click and long-click listeners so the line does not respond to taps.
		itemView.setOnClickListener(null);
		itemView.setOnLongClickListener(null);
	}
}
