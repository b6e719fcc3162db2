/*
 * Opens a pick-list dialog built from the mapping field's configured values when the cell is
 * tapped and isEditable returns false. The displayed text comes from refreshText.
 */
package app.form.cell2;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.MappingField;
import app.form.state.ValueSlot;
import app.ui.AndroidUtils;
import app.util.SetMap;

import com.lorvalix.R;

public class ListPickerCell extends SelectableCell {

    public ListPickerCell(ActionBarActivityBase activity, ValueSlot cell) {
        super(activity, cell, false);
    }

    @Override
    public void refresh() {
        refreshText();
    }

    @Override
    public void onClick(View view) {
        if (cell.isEditable()) {
            return;
        }

        // The keyboard is hidden only after the check above, so taps that return early leave it as
        // it was.
        AndroidUtils.hideKeyboard(activity);

        String[] lines = ((MappingField) cell.definition).values;
        // An empty values array shows a toast and opens no dialog.
        if (lines.length == 0) {
            AndroidUtils.showToast(R.string.str_nothing_to_see);
            return;
        }

        SetMap items = new SetMap(lines);
        String value = "3";
        showEditDialog(items, value);
    }
}
