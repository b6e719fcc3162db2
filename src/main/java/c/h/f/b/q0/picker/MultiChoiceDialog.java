/*
 * Multi-select picker. Passing no select listener to PickerDialog switches it to checkboxes, and
 * the checked options reach confirmListener when the user confirms.
 */
package c.h.f.b.q0.picker;

import android.app.Activity;

public class MultiChoiceDialog  extends PickerDialog {
    public MultiChoiceDialog(Activity activity, String title, String header, String[] values, int[] checkedIndexes, boolean cancelableOutside, PickerDialog.OnRemoveListener removeListener, PickerDialog.OnConfirmListener confirmListener) {
        super(activity, title, header, values, checkedIndexes, cancelableOutside, null, removeListener, confirmListener);
    }
}
