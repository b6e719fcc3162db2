/*
 * Displays a multi-choice field's stored selection as formatted text. On tap it opens a
 * multi-choice dialog preloaded with the indices of the current choices, and the confirm listener
 * writes the joined selection back and commits. showChoices is static and accepts any FormCell,
 * building the dialog title and the optional remove action from that cell's ValueSlot.
 */
package app.form.cell2;

import android.app.Activity;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.ChoiceField2;
import app.form.state.ValueSlot;
import app.model.ref.OverrideMap;
import app.util.StringUtils;
import c.h.f.b.q0.picker.PickerDialog;
import c.h.f.b.q0.picker.SelectionFormatter;
import app.ui.util.ActivityLauncher;
import app.ui.AndroidUtils;
import app.util.TextUtils2;

/**
 * Cell that opens a multi-choice dialog.
 */
public class ChoiceCell extends SelectableCell {

	public ChoiceCell(ActionBarActivityBase activity, ValueSlot cell) {
		super(activity, cell, false);
	}

	/**
	 * Shows a dialog for selecting multiple values.
	 * @param callback cell callback. not null.
	 * @param items items to choose from.
	 * @param initialChecked initial item checked status.
	 * @param listener selection listener.
	 */
	public static void showChoices(FormCell callback, String[] items, int[] initialChecked, PickerDialog.OnConfirmListener listener) {
		final ActionBarActivityBase activity = callback.activity;
		final ValueSlot cell = callback.cell;
		String dialogTitle = cell.definition.getLabel();
		// A field labelled exactly "Parent" gets the entry's "Name" cell text appended, for
		// example "Parent - Sales". A null or empty name leaves the plain label. This step assumes
		// the entry has a "Name" cell.
		if ("Parent".equals(dialogTitle)) {
			String entryName = cell.getEntry().cells.get("Name").getDisplayText();
			if (!TextUtils2.isNullOrEmpty(entryName)) {
				dialogTitle = StringUtils.concat(dialogTitle, " - ", entryName);
			}
		}

		PickerDialog.OnRemoveListener removeListener = null;
		if (!cell.isEditable()) { // only add remove listener if not read-only
			removeListener = new PickerDialog.OnRemoveListener() {
				@Override
				public void onRemove() {
					// Removing clears the value to null and commits it at once.
					callback.setValue(null);
					cell.commit();
				}
			};
		}

		String message = "";
		boolean pinned = false;
		// Item labels are replaced through OverrideMap.lookupAll only for display, after the
		// caller has computed initialChecked from the original array.
		items = OverrideMap.lookupAll(items);
		ActivityLauncher.showMultiChoiceDialog(activity, dialogTitle, message, items, initialChecked, pinned, removeListener, listener);
	}

	@Override
	public void refresh() {
		String encoded = (String) cell.getRawValue();
		// A null raw value shows empty text; otherwise the field definition formats the encoded
		// choices.
		if (encoded == null) {
			setTextValue("", false);
		} else {
			ChoiceField2 def = (ChoiceField2) cell.definition;
			String formatted = def.formatChoices(encoded, true);
			setTextValue(formatted, false);
		}
	}

	@Override
	public void onClick(View v) {
		final ValueSlot cell = this.cell;
		AndroidUtils.hideKeyboard((Activity) activity);
		ChoiceField2 def = (ChoiceField2) cell.definition;
		String rawData = (String) cell.getRawValue();
		// A missing value is treated as an empty string, so toIndices always gets a non-null
		// input.
		if (rawData == null) {
			rawData = "";
		}
		int[] initialSelections = def.toIndices(rawData);
		if (!cell.isEditable()) {
			showChoices(this, def.getValues(), initialSelections, new PickerDialog.OnConfirmListener() {
				@Override
				public void onConfirm(SelectionFormatter result) {
					// The confirmed selection is stored as one joined string and committed
					// straight away.
					setValue(result.joinValues(false));
					cell.commit();
				}
			});
		}
	}

}
