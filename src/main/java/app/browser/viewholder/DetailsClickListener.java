/*
 * Click listener for a NoPhotoViewHolder row that opens the call options menu for header items.
 */
package app.browser.viewholder;

import android.view.View;

import app.contact.activity.ThrottledClickListener;
import app.library.tree.Item;
import app.library.tree.ItemEntry;
import app.ui.contact.ContactCallMenu;

public class DetailsClickListener extends ThrottledClickListener {
	public final NoPhotoViewHolder holder;

	public DetailsClickListener(NoPhotoViewHolder noPhotoViewHolder) {
		super();
		this.holder = noPhotoViewHolder;
	}

	@Override
	public void onClicked(View view) {
		// The item is looked up by the holder's current adapter position. Only header items react,
		// and a header is assumed to be an ItemEntry whose key, as a string, is handed to
		// ContactCallMenu.
		Item item = holder.host.getSelectableItem(holder.getPosition());
		if (item.isHeader()) {
			ItemEntry entry = (ItemEntry) item;
			ContactCallMenu callMenu = new ContactCallMenu(holder.host.hostActivity, entry.key.toString(), null);
			callMenu.showCallOptions();
		}

	}
}
