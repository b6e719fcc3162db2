/*
 * Handles a pick in the menu built by TableViewHolder.showFilterMenu. That menu's items vary, so a
 * pick is matched by its label text rather than its position. The filter entries open the filter
 * editor, the sort entries record a new direction and submit a sort action through the fragment,
 * and clearing resets the grid session and then refreshes.
 */
package app.browser.votes;

import android.content.DialogInterface;

import app.grid.session.ActionRegistry;
import app.grid.session.GridAction;
import app.grid.session.GridSession;
import app.table.model.CellKey;
import app.table.model.ColumnKey;

public class FilterMenuListener implements DialogInterface.OnClickListener {

	public final TableViewHolder holder;
	public final ColumnKey key;
	/**
	 * Direction the menu offered: true when it showed the descending label.
	 */
	public final boolean descending;

	public FilterMenuListener(TableViewHolder holder, ColumnKey key, boolean descending) {
		this.holder = holder;
		this.key = key;
		this.descending = descending;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final String label = holder.filterItems[which];
		if (TableViewHolder.filterOrLabel.equals(label)) {
			GridAction selAction = ActionRegistry.create("FilterByValueOr");
			holder.openFilterEditor(selAction, key, false);
		} else if (TableViewHolder.filterAndLabel.equals(label)) {
			GridAction selAction = ActionRegistry.create("FilterByValueAnd");
			holder.openFilterEditor(selAction, key, true);
		} else if (TableViewHolder.sortAscLabel.equals(label) || TableViewHolder.sortDescLabel.equals(label)) {
			final VotesTableFragment fragment = holder.fragment;
			// Stores the opposite direction so the next menu offers the other sort; e.g.
			// descending false submits "SortByColAsc" and stores true, so the descending label
			// shows next time.
			holder.sortState.put(((CellKey) key).fullName(), !descending);
			GridAction selAction = ActionRegistry.create(descending ? "SortByColDesc" : "SortByColAsc");
			selAction.getColumnHandler().setSortKey(key);
			fragment.submitRequest(selAction);
		} else if (TableViewHolder.clearFilterLabel.equals(label)) {
			final VotesTableFragment fragment = holder.fragment;
			GridSession grid = (GridSession) fragment.getReportState().reportSource;
			grid.reset();
			fragment.refresh();
		}
	}

}
