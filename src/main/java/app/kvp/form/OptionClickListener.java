/*
 * Applies the operator picked from the options dialog: the string at index i becomes the bound
 * entry's operationText and the text of the row's operator view.
 */
package app.kvp.form;

import android.content.DialogInterface;

import app.util.Utils;

public class OptionClickListener implements DialogInterface.OnClickListener {

    public final FormRow row;
    public final String[] options;

    public OptionClickListener(FormRow row, String[] options) {
        this.row = row;
        this.options = options;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String value = options[i];
        FormEntry fe = row.entry;
        if (!Utils.equalsSafe(fe.operationText, value)) {
            fe.operationText = value;
        }

        row.opView.setText(value);
    }
}
