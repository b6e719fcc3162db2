/*
 * Handles a long press on an attachment cell. It finds the item at the holder's current position
 * and calls onItemSelected with selected true. It returns true to consume the press, so no
 * ordinary click follows.
 */
package app.keyboard.panel.pages;

import android.view.View;

public class AttachLongClickListener implements View.OnLongClickListener {
	public final AttachAdapter adapter;
	public final AttachAdapter.AttachViewHolder holder;

	public AttachLongClickListener(AttachAdapter adapter, AttachAdapter.AttachViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public boolean onLongClick(View view) {
		final AttachAdapter adapter = this.adapter;
		AttachAdapter.AttachItem item = adapter.items.get(holder.getAdapterPosition());
		adapter.onItemSelected(Integer.valueOf(item.iconResId),true);
		return true;
	}
}
