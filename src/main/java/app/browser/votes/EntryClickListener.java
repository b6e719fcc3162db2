/*
 * Opens the column filter menu when a header cell is tapped, using the key of the raw map entry
 * the cell was built from, cast to ColumnKey.
 */
package app.browser.votes;

import android.view.View;

import app.table.model.ColumnKey;

import java.util.Map;

@SuppressWarnings("unchecked")
public class EntryClickListener implements View.OnClickListener {
	public final TableViewHolder holder;
	public final Map.Entry entry;

	public EntryClickListener(final TableViewHolder holder, Map.Entry entry) {
		this.holder = holder;
		this.entry = entry;
	}

	@Override
	public void onClick(View v) {
		TableViewHolder.showFilterMenu(holder, (ColumnKey)entry.getKey());
	}
}
