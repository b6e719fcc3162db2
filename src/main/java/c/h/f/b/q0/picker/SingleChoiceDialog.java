/*
 * Single-choice picker with one preselected index, an empty header and no confirm button, so
 * choosing happens only by tapping a row, reported through selectListener.
 */
package c.h.f.b.q0.picker;

import app.contact.activity.ActionBarActivityBase;

public class SingleChoiceDialog extends PickerDialog {
    public SingleChoiceDialog(ActionBarActivityBase activity, String title, String[] values, int checkedIndex, boolean cancelableOutside, OnSelectListener selectListener, OnRemoveListener removeListener) {
        super(activity, title, "", values, new int[]{checkedIndex}, cancelableOutside, selectListener, removeListener, null);
    }
}
