/*
 * A VotesTableFragment used to pick one row and hand it back to the activity that launched it.
 * onCreate reads the SingleSelect argument, and onCreateView builds and renders the table. done,
 * run from the toolbar, matches the first selected column-axis key against the server's option
 * choices and returns the payload of the matching choice as the activity result.
 */
package app.browser.votes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.contact.activity.ActionToolbar;
import app.core.model.web.AxisItem;
import app.core.model.web.OptionGroup;
import app.core.model.web.PayloadItem;
import app.core.model.web.WebFormItem;
import app.grid.session.GridSession;
import app.serialization.JsonObject;
import app.table.model.CellKey;
import app.table.model.ColumnKey;
import app.table.model.ColumnMap;
import app.table.model.SelectionSet;
import app.ui.AndroidUtils;
import app.util.TextUtils2;

import com.lorvalix.R;

public class VotesSelectFragment extends VotesTableFragment implements ActionToolbar.DoneAction {

	/**
	 * Read from the "SingleSelect" argument, false by default, and echoed in the result intent.
	 */
	public boolean singleSelect = false;

	@Override
	public void done() {
		Activity activity = getActivity();
		final GridSession session = (GridSession)getReportState().reportSource;
		final ColumnMap rowAxis = session.getColAxis();
		final SelectionSet selectedItems = rowAxis.selection;

		// With nothing selected, a toast is shown and the activity stays open.
		if (selectedItems.isEmpty()) {
			AndroidUtils.showToast(R.string.str_you_have_to_select_a_row);
			return;
		}

		// When the fragment has no activity, nothing further happens.
		if (activity != null) {
			ColumnKey selectedKey = selectedItems.first();
			JsonObject j = null;

			final WebFormItem item = session.serverState;
			OptionGroup optionGroup = item != null ? item.optionGroup : null;
			if (optionGroup != null) {
				for (PayloadItem option : optionGroup.choices) {
					AxisItem choice = (AxisItem) option;
					final CellKey cellKey = (CellKey) selectedKey;
					// A choice matches when its primary and secondary keys equal the key's name
					// and qualifier.
					if (TextUtils2.equalsNullSafe(choice.primaryKey, cellKey.name) &&
							TextUtils2.equalsNullSafe(choice.secondaryKey, cellKey.qualifier)
							) {
						j = choice.payload;
						break;
					}
				}
			}


			Intent data = new Intent();
			// With a match the result is OK and carries the payload as JSON text; otherwise it is
			// canceled. The activity finishes either way.
			if (j != null) {
				data.putExtra("payload", j.toString());
				data.putExtra("SingleSelect", singleSelect);
				// The picked row goes back to the form cell that asked for it.
				data.putExtra("CellPath", activity.getIntent().getBundleExtra("CellPath"));
				activity.setResult(Activity.RESULT_OK, data);
			}
			else {
				activity.setResult(Activity.RESULT_CANCELED);
			}

			activity.finish();

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			singleSelect = args.getBoolean("SingleSelect", false);

		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.browser_reports_votes_table, container, false);
		tableHolder = new TableViewHolder(this, view);
		tableHolder.renderTable();

		// Notifies the handler right after the first render.
		getReportState().handler.notifyChanged();

		return view;
	}

	@Override
	public void refresh() {
		// A refresh that comes before onCreateView has built the holder is ignored.
		if (tableHolder == null)
			return;
		super.refresh();
	}

	/**
	 * This hook and onDataChanged are overridden as empty methods, so this fragment does nothing
	 * for either.
	 */
	@Override
	public void attachView(View view) {
	}

	@Override
	public void onDataChanged() {
	}

	@Override
	public boolean isMultiSelect() {
		return singleSelect;
	}
}
