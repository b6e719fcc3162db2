/*
 * Handles a choice from a row's picker dialog: "SelectDate" and "SelectTime", in any letter case,
 * open the matching picker, and any other option becomes the row value.
 */
package app.kvp.form;

import android.content.DialogInterface;

import app.form.field.BaseField;

public class PickerClickListener implements DialogInterface.OnClickListener {

    public final FormRow row;
    public final String[] options;

    public PickerClickListener(FormRow row, String[] options) {
        this.row = row;
        this.options = options;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String option = options[i];
        if ("SelectDate".equalsIgnoreCase(option)) {
            row.showDatePicker();
        } else if ("SelectTime".equalsIgnoreCase(option)) {
            row.showTimePicker();
        } else {
            BaseField field = row.entry.valueType;
            String value;
            // For date fields with a resolver, the resolver turns the entry's key, its current
            // value and the option into the value to apply; otherwise the option text is applied
            // as is.
            if (field != null && field.isDateType() && row.entry.resolver != null) {
                FormEntry fe = row.entry;
                value = fe.resolver == null? null : fe.resolver.resolve(fe.key, fe.value, option);
            } else {
                value = option;
            }

            FormRow.applyValue(row, value);
        }
    }
}
