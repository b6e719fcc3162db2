/*
 * Shows a single-choice field as the text of its selected option. On tap it opens a choice dialog
 * preselected at the option matching the current display text, then stores the picked index as an
 * Integer and commits. showOptions is static and also serves other cells; it adds a remove action
 * only when the field is not required and isEditable() returns false.
 */
package app.form.cell2;

import android.app.Activity;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.StringArrayProvider;
import app.form.field.IndexField;
import app.form.field.FieldValue;
import app.form.state.ValueSlot;
import app.model.ref.OverrideMap;
import c.h.f.b.q0.picker.PickerDialog;
import app.ui.util.ActivityLauncher;
import app.ui.AndroidUtils;
import app.util.Utils;

/**
 * Represents an option dropdown field.
 */
public class OptionCell extends SelectableCell {

	/** If true, no remove listener is added. */
	public final boolean required;

	public OptionCell(ActionBarActivityBase activity, final ValueSlot cell) {
		super(activity, cell, false);
		// Always false for this cell, so the dialog opened from onClick offers removal whenever
		// isEditable() returns false.
		this.required = false;
	}

	/** Shows a choice dialog. */
	public static void showOptions(ActionBarActivityBase activity, final ValueSlot cell, boolean required, String[] items, int selectedItem, PickerDialog.OnSelectListener listener) {
		String dialogTitle = cell.definition.getLabel();
		PickerDialog.OnRemoveListener removeListener = (!required && !cell.isEditable() ? new PickerDialog.OnRemoveListener() {
			@Override
			public void onRemove() {
				cell.setValue(null);
				cell.commit();
			}
		} : null);
		// Labels pass through OverrideMap.lookupAll only for display; the listener still receives
		// an index into the original array.
		items = OverrideMap.lookupAll(items);
		ActivityLauncher.showChoiceDialog(activity, dialogTitle, items, selectedItem, false, listener, removeListener);
	}

	@Override
	public void refresh() {
		FieldValue model = cell.model;
		// A model reporting isNull() shows the display text with the flag true. A missing raw
		// index shows the display text with the flag false. Otherwise the index is looked up in
		// the field's values.
		if ((model != null) && model.isNull()) {
			setTextValue(cell.getDisplayText(), true);
		} else {
			Integer selected = (Integer) cell.getRawValue();
			if (selected == null) {
				setTextValue(cell.getDisplayText(), false);
			} else {
				int index = selected.intValue();
				IndexField typedDef = (IndexField) cell.definition;
				String[] values = typedDef.values;
				// An index past the end shows null text; for example, index 3 with three values. A
				// negative index throws.
				String selectedItem = (index < values.length) ? values[index] : null;
				setTextValue(selectedItem, true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		final ValueSlot cell = this.cell;
		AndroidUtils.hideKeyboard((Activity) activity);
		StringArrayProvider def = (StringArrayProvider) cell.definition;
		if (!cell.isEditable()) {
			showOptions(activity, cell, required, def.getValues(), indexOf(), new PickerDialog.OnSelectListener() {
				@Override
				public void onSelect(int resultCode) {
					// The flag is checked again when the choice arrives, so a change of state
					// while the dialog is open drops the selection.
					if (!cell.isEditable()) {
						setValue(Integer.valueOf(resultCode));
						cell.commit();
					}
				}
			});
		}
	}

	/** Returns the ordinal index of the currently set option, or -1 if none matches. */
	protected int indexOf() {
		int result = -1;
		String text = cell.getDisplayText();
		IndexField typedDef = (IndexField) cell.definition;
		String[] options = typedDef.values;
		for (int i = 0; i < options.length; i++) {
			// The first option equal to the display text wins, so duplicate options map to the
			// lowest index.
			if (Utils.equalsSafe(text, options[i])) {
				result = i;
				break;
			}
		}
		return result;
	}

}
