/*
 * Base for votes-table tabs. It inflates the table layout, creates a TableViewHolder and renders
 * it, and re-renders on every refresh. submitRequest adds a GridAction to the report's GridSession
 * and refreshes so the table shows the result. Subclasses decide how tapped rows are attached and
 * whether multi-select applies.
 */
package app.browser.votes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.contact.activity.ActionToolbar.ClearSelectable;
import app.grid.session.GridAction;
import app.grid.session.GridSession;
import app.reports.votes.VotesTabFragment;
import app.table.model.ColumnMap;

import com.lorvalix.R;

public abstract class VotesTableFragment extends VotesTabFragment implements ClearSelectable
{
	public TableViewHolder tableHolder;

	public abstract void attachView(View view);

	public abstract boolean isMultiSelect();

	public void submitRequest(GridAction request)
	{
		GridSession grid = (GridSession)getReportState().reportSource;
		grid.addAction(request);

		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.browser_reports_votes_table, container, false);
		tableHolder = new TableViewHolder(this, view);
		tableHolder.renderTable();
		// The table is rendered, and so registered with the handler, before notifyChanged is sent.
		getReportState().handler.notifyChanged();

		return view;
	}

	@Override public void updateMenu() {
		// Before onCreateView has run there is no table, so the menu is left as is.
		if (tableHolder == null) {
			return;
		}
		GridSession session = (GridSession)getReportState().reportSource;
		ColumnMap columns = session.getColAxis();
		boolean clearSelectionAvailable = !columns.selection.isEmpty();
		boolean singleSelection = columns.selection.set.size() == 1;

		// Clear selection shows only with two or more keys selected; a single selection hides it.
		toolbar.setMenuItemVisible(R.id.menu_clear_selection,
				clearSelectionAvailable && !singleSelection);
	}

	public void onSelectionChanged()
	{

	}

	@Override public void refresh() {
		super.refresh();
		// A refresh before the view exists updates the base tab only.
		if (tableHolder != null) {
			tableHolder.renderTable();
		}
	}
}
