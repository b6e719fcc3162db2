/*
 * Carries out the votes table's row menu actions and keeps the registered TableViewHolder's
 * visibility in step with the grid. Each action gets the post token from the post-id cell of the
 * first selected column-axis key. Open and forward hand the token to ActivityLauncher, while
 * delete builds a one-key selection and a RemovePollCallback behind a confirm dialog. sendAction
 * wraps a selection into a named GridAction, adds it to the grid and refreshes the fragment.
 * controller must be set before these are called.
 */
package app.browser.votes;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.grid.session.ActionRegistry;
import app.grid.session.GridAction;
import app.grid.session.GridSession;
import app.reports.votes.ReportState;
import app.sync2.SyncCentral;
import app.table.cell.TableCellValue;
import app.table.model.Cell;
import app.table.model.CellKey;
import app.table.model.ColumnKey;
import app.table.model.ColumnMap;
import app.table.model.SelectionSet;
import app.table.property.RowKeysProperty;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

import com.lorvalix.R;

import java.util.Map;

public class RowActionHandler
{
	public ReportState controller;
	public TableViewHolder holder;

	public void onStart() {

	}

	public void onPause() {

	}

	public void onResume() {

	}

	public void onDestroy() {

	}

	public void onActionSelected(VotesTableFragment frag, String action)
	{
		ActionBarActivityBase activity = (ActionBarActivityBase) frag.getActivity();
		Token channel;
		// Labels are matched exactly; any other string does nothing.
		switch (action) {
			case "Open post":
				channel = findChannel();
				if (channel != null) {
					ActivityLauncher.launchSelectorForm(activity, channel);
				} else {
					activity.showToastRes(R.string.str_nothing_to_see);
				}
				break;
			case "Forward post":
				channel = findChannel();
				if (channel != null) {
					ActivityLauncher.appendLink(activity, channel, "ForwardChannel");
				} else {
					AndroidUtils.showToast(R.string.str_nothing_to_see);
				}
				break;
			case "Delete post":
				activity = (ActionBarActivityBase) frag.getActivity();
				long sessionId = activity.getActivityId();
				channel = findChannel();

				ColumnMap col = ((GridSession) controller.reportSource).getColAxis();
				SelectionSet selectionSet = new SelectionSet();
				// Only the first selected key is put into the delete selection, even when several
				// are selected.
				selectionSet.toggle(col.selection.first());
				// The result is passed as the confirm dialog's boolean argument.
				boolean deletedMessage = SyncCentral.canDeleteChat(
						controller.contact);

				RemovePollCallback postDeleteHandler = new RemovePollCallback(this,
						channel, frag, selectionSet, sessionId);
				// channel may be null here; the callback then shows a toast instead of deleting.
				ActivityLauncher.showConfirmDialog(activity,
						R.string.str_delete_post, deletedMessage, true, postDeleteHandler);
				break;

		}

	}

	public Token findChannel()
	{
		GridSession grid = (GridSession) controller.reportSource;

		SelectionSet selection = grid.getColAxis().selection;
		String value = null;
		if (!selection.isEmpty())
		{
			// With several keys selected, only the first one is read.
			ColumnKey tracker = selection.first();
			// only the first post id column is read
			for (Map.Entry<ColumnKey, Cell> row : grid.getRowAxis())
			{
				ColumnKey col = row.getKey();
				if (((CellKey) col).isPostId())
				{
					TableCellValue cell = grid.getCell(col, tracker);
					if (cell != null) {
						value = cell.toString();
					}

					break;
				}
			}
		}

		// Null or empty cell text gives null; otherwise the text is parsed, which can still give
		// null.
		return TextUtils2.isNullOrEmpty(value) ? null : Token.parseTokenOrNull(value);
	}

	/**
	 * The table the handler shows its states in.
	 */
	public void register(TableViewHolder holder)
	{
		this.holder = holder;
	}

	/**
	 * Shows the registered table, or its empty state when no rows are left.
	 */
	public void notifyChanged()
	{
		if (holder == null) {
			return;
		}
		// The adapter shows one list row per column-axis key, so an empty column axis means
		// nothing to show.
		if (((GridSession) controller.reportSource).getColAxis().size() == 0) {
			showEmptyState(holder);
		} else {
			holder.rootView.setVisibility(View.VISIBLE);
			holder.emptyView.setVisibility(View.GONE);
		}
	}

	public void showEmptyState(TableViewHolder holder)
	{
		holder.rootView.setVisibility(View.GONE);
		holder.emptyView.setVisibility(View.VISIBLE);
	}


	public void sendAction(VotesTableFragment fragment, String actionName, SelectionSet selection) {

		GridAction action = ActionRegistry.create(actionName);

		// Each selected key is added to the action's RowKeysProperty before the action reaches the
		// grid.
		for (ColumnKey col : selection.set) {
			RowKeysProperty more = action.getLocator().get(RowKeysProperty.class);
			more.add(col);
		}

		GridSession grid = (GridSession)controller.reportSource;
		grid.addAction(action);
		fragment.refresh();
	}
}
