/*
 * Asks the user to confirm before doing anything. Only on "yes" does it clear the current RowGroup
 * item, walk the rest of the group copying values forward, refresh the item and close the popup.
 * Declining leaves both the data and the popup untouched.
 */
package app.form.adapter;

import android.content.DialogInterface;
import android.view.View;
import android.widget.PopupWindow;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.FormField;
import app.form.state.RowGroup;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

public final class ClearAllClickListener implements View.OnClickListener {
    public final ActionBarActivityBase form;
    public final RowGroup list;
    public final PopupWindow popup;

    public ClearAllClickListener(ActionBarActivityBase activity, RowGroup list, PopupWindow popup) {
        this.form = activity;
        this.list = list;
        this.popup = popup;
    }

    @Override
    public void onClick(View view) {
        DialogInterface.OnClickListener clearAllYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FormField current = list.getCurrent();
                current.clearValues(false);
                current.dirty = false;

                int cellNo = list.indexOf(current.name);
                // From the current item's index to the end of items, each step where hasNext holds
                // copies items[cellNo] into the field that nextItem returns and sets selectedIndex
                // to cellNo + 1. Steps where hasNext is false only advance cellNo.
                while (cellNo < list.items.length) {
                    if (list.hasNext()) {
                        FormField cell = list.nextItem();
                        FormField cell2 = list.items[cellNo];
                        cell.copyValuesFrom(cell2);
                        list.selectedIndex = cellNo + 1;
                    }
                    cellNo = cellNo + 1;
                }

                current.notifyChanged();

                popup.dismiss();
            }
        };

        ActivityLauncher.showConfirmDialog(this.form, R.string.str_do_you_want_to_clear_all_options_confirmation, clearAllYes);
    }
}
