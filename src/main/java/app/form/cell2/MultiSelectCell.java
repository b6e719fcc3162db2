/*
 * Offers contact lists in a single-choice dialog with the cell's current contact preselected, and
 * defines a cell whose tap starts a task with the field's values. showItemPicker works from
 * ContactRecord lists through PickerState and ItemPickListener; applyContacts does the same for
 * ContactEntry lists with an inline listener. Both store the picked contact as a name and id
 * encoded by ContactField, then commit the cell.
 */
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
import app.notify.contact.ContactEntry;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.util.SortedStringSet;

import c.h.f.b.q0.picker.PickerDialog;
import com.lorvalix.R;

import java.util.List;

/**
 * Represents a multi-select field.
 */
public class MultiSelectCell extends SelectableCell {

	public MultiSelectCell(ActionBarActivityBase activity, final ValueSlot cell) {
		super(activity, cell, false);
	}

	/**
	 * An empty list shows a toast and no dialog. The preselected index is the last record whose id
	 * matches the cell's current contact, or -1 when none matches; for example, ids [a, b, a] with
	 * current contact a give 2.
	 */
	public static void showItemPicker(ActionBarActivityBase activity, final ValueSlot cell, List<ContactRecord> itemList) {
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
			if (Token.equalsNullSafe(record.singleId, state.selected)) {
				selected = i;
			}
		}

		// required is false here, so showOptions adds a remove action whenever isEditable()
		// returns false.
		OptionCell.showOptions(activity, state.cell, false, items, selected, new ItemPickListener(state));

	}

	/**
	 * Offers the contacts a contact search found; the picked one is stored as its name and id, and
	 * the cell's current contact is preselected.
	 */
	public static void applyContacts(ActionBarActivityBase activity, final ValueSlot cell, final List<ContactEntry> contacts) {
		// A null cell, or a null or empty list, returns early; only the list cases show a toast.
		if (cell == null) {
			return;
		}
		if (contacts == null || contacts.isEmpty()) {
			AndroidUtils.showToast(R.string.str_nothing_to_see);
			return;
		}
		Token current = ContactField.parseContact((StringValue) cell.model);
		String[] names = new String[contacts.size()];
		// As in showItemPicker, the last matching contact wins the preselection.
		int selected = -1;
		for (int i = 0; i < names.length; i++) {
			names[i] = contacts.get(i).name;
			if (Token.equalsNullSafe(contacts.get(i).contactId, current)) {
				selected = i;
			}
		}
		OptionCell.showOptions(activity, cell, false, names, selected, new PickerDialog.OnSelectListener() {
			@Override
			public void onSelect(int index) {
				// Indices outside the list bounds are ignored.
				if (index > -1 && index < contacts.size()) {
					ContactEntry contact = contacts.get(index);
					cell.setValue(ContactField.encode(contact.name, contact.contactId).value);
					cell.commit();
				}
			}
		});
	}

	@Override
	public void refresh() {
		refreshText();
	}

	@Override
	public void onClick(View v) {
		AndroidUtils.hideKeyboard((Activity) activity);
		// Acts only when isEditable() returns false. Any exception from the cast or the launch is
		// logged and otherwise ignored.
		if (!cell.isEditable()) {
			try {
				StringArrayProvider arraysHolder = (StringArrayProvider) cell.definition;
				String[] items = arraysHolder.getValues();
				Token packageToken = SyncService.INSTANCE.enterpriseCentral.getFacetChat();
				Bundle cellPath = CellPathBundles.toBundle(cell.getOptions());
				// The field's values are passed as a SortedStringSet, together with the facet chat
				// token and the cell path bundle.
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
		public List<ContactRecord> items;
		public ValueSlot cell;
		public Token selected;

		public PickerState(List<ContactRecord> items, ValueSlot cell) {
			this.items = items;
			this.cell = cell;
			// selected is read once, at construction, so later changes to the cell's value are not
			// seen by this state.
			this.selected = ContactField.parseContact((StringValue) cell.model);
		}
	}

}
