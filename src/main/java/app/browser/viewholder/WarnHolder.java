/*
 * Warning row with a message, an action text and an icon. Its views are exposed for the adapter to
 * fill, and the row is tagged FullDivider.
 */
package app.browser.viewholder;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvalix.R;

import app.ui.AndroidUtils;

public class WarnHolder extends SelectableViewHolder {
	public final TextView messageView;
	public final TextView actionView;
	public final ImageView iconView;

	public WarnHolder(ViewGroup parent, SelectableAdapter host) {
		super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_warn), host);

		messageView = (TextView) itemView.findViewById(R.id.textMessage);
		actionView = (TextView) itemView.findViewById(R.id.textActionButton);
		iconView = (ImageView) itemView.findViewById(R.id.imgWarnIcon);
		itemView.setTag("FullDivider");
	}
}
