/*
 * Row that holds a horizontal strip container; it is tagged NoDivider and has its click and
 * long-click listeners removed.
 */
package app.browser.viewholder;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorvalix.R;

import app.ui.AndroidUtils;

public class StripHolder extends SelectableViewHolder {

	public LinearLayout strip;

	public StripHolder(ViewGroup parent, SelectableAdapter host) {
		super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_strip), host);
		itemView.setTag("NoDivider");
		itemView.setOnClickListener(null);
		itemView.setOnLongClickListener(null);
		// Container that callers fill with their own child views.
		strip = (LinearLayout) itemView.findViewById(R.id.strip);
	}
}
