/*
 * Stores a multi-choice confirmation as one string, built by joinValues(true), and commits it at
 * once.
 */
package app.form.cell2;

import c.h.f.b.q0.picker.PickerDialog;
import c.h.f.b.q0.picker.SelectionFormatter;

public class ValueSelectListener implements PickerDialog.OnConfirmListener {

    public final ChoiceCell2 cell;


    public ValueSelectListener(ChoiceCell2 cell) {
        this.cell = cell;
    }


    @Override
    public void onConfirm(SelectionFormatter selection) {
        String value = selection.joinValues(true);
        cell.setValue(value);
        cell.cell.commit();
    }
}
