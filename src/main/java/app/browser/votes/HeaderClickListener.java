/*
 * Opens the column filter menu for the column key of a grouped-header cell when tapped.
 */
package app.browser.votes;

import android.view.View;

import app.table.model.ColumnKey;

public class HeaderClickListener implements View.OnClickListener {
	public final TableViewHolder holder;
	public final ColumnKey key;

	public HeaderClickListener(final TableViewHolder holder, ColumnKey key) {
		this.holder = holder;
		this.key = key;
	}

	@Override
	public void onClick(View v) {
		TableViewHolder.showFilterMenu(holder, key);
	}
}
