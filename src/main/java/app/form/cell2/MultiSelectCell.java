package app.form.cell2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.contact.model.ContactRecord;
import app.form.field.ContactField;
import app.form.field.StringArrayProvider;
import app.form.field.StringValue;
import app.form.state.ValueSlot;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.util.SortedStringSet;

import com.lorvalix.R;

import java.util.List;

/**
 * Represents a multi-select field.
 */
public class MultiSelectCell extends SelectableCell {

	public MultiSelectCell(ActionBarActivityBase activity, final ValueSlot cell) {
		super(activity, cell, false);
	}

	public static void showItemPicker(ActionBarActivityBase activity, final ValueSlot cell, List<ContactRecord> itemList) {
		// An empty list shows a toast and opens no dialog.
		if (itemList.isEmpty()) {
			AndroidUtils.showToast(R.string.str_nothing_to_see);
			return;
		}
		PickerState state = new PickerState(itemList, cell);
		int itemsCount = state.items.size();
		int selected = -1;
		String[] items = new String[itemsCount];
		for (int i = 0; i < itemsCount; i++) {
			ContactRecord record = state.items.get(i);
			items[i] = record.name;
			// With duplicate ids, the last matching record becomes the preselected item.
			if (Token.equalsNullSafe(record.singleId, state.selected)) {
				selected = i;
			}
		}

		// Passing false for required means the picker always offers a remove action while the cell
		// is read-only.
		OptionCell.showOptions(activity, state.cell, false, items, selected, new ItemPickListener(state));

	}

	@Override
	public void refresh() {
		refreshText();
	}

	@Override
	public void onClick(View v) {
		AndroidUtils.hideKeyboard((Activity) activity);
		if (!cell.isEditable()) {
			// Any failure while launching is logged and ignored, so the click simply does nothing.
			try {
				StringArrayProvider arraysHolder = (StringArrayProvider) cell.definition;
				String[] items = arraysHolder.getValues();
				Token packageToken = SyncService.instance.session.getToken();
				Bundle cellPath = CellPathBundles.toBundle(cell.getOptions());
				ActivityLauncher.runTaskWithOptions(activity.getActivityId(), packageToken, 105, new SortedStringSet(items), true, cellPath, null);
			} catch (Exception e) {
				AppLogger.logIgnored(e);
			}
		}
	}

	/**
	 * Keeps picker state.
	 * Items to select from.
	 * The cell that launched the picker.
	 * Currently selected item(s) if any.
	 */
	public static class PickerState {
		/**
		 * Holds the picker's items, the cell that launched it, and the currently selected token
		 * parsed from the cell.
		 */
		public List<ContactRecord> items;
		public ValueSlot cell;
		public Token selected;

		public PickerState(List<ContactRecord> items, ValueSlot cell) {
			this.items = items;
			this.cell = cell;
			this.selected = ContactField.parseContact((StringValue) cell.model);
		}
	}

}
