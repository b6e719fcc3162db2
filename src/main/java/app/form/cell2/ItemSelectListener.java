/*
 * Stores the picked option of a choice cell and commits it, ignoring picks while isEditable() is
 * true or out of range.
 */
package app.form.cell2;

import c.h.f.b.q0.picker.PickerDialog;

public class ItemSelectListener implements PickerDialog.OnSelectListener {

    public final ChoiceCell2 cell;
    public final String[] options;


    public ItemSelectListener(ChoiceCell2 cell, String[] options) {
        this.cell = cell;
        this.options = options;
    }


    @Override
    public void onSelect(int index) {
        // An index outside 0..options.length-1 is ignored rather than throwing.
        if (!this.cell.cell.isEditable() && index >= 0 && index < this.options.length) {
            String value = this.options[index];
            this.cell.setValue(value);
            this.cell.cell.commit();
        }
    }
}
