/*
 * Handles a tap on an attachment cell. It finds the item at the holder's current adapter position
 * and passes its icon resource id to AttachAdapter.onItemSelected with selected false.
 */
package app.keyboard.panel.pages;

import android.view.View;

public class AttachClickListener implements View.OnClickListener {
	public final AttachAdapter adapter;
	public final AttachAdapter.AttachViewHolder holder;

	public AttachClickListener(AttachAdapter adapter, AttachAdapter.AttachViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		AttachAdapter adapter = this.adapter;
		AttachAdapter.AttachItem item = adapter.items.get(holder.getAdapterPosition());
		adapter.onItemSelected(Integer.valueOf(item.iconResId),false);
	}
}
