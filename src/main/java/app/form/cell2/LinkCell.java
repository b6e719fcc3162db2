/*
 * Shows the field's text through refreshText. On tap it hides the keyboard and, only when
 * isEditable returns false, sends the cell's handler event with the activity id.
 */
package app.form.cell2;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;
import app.ui.AndroidUtils;

public class LinkCell extends SelectableCell {

    public LinkCell(ActionBarActivityBase activity, ValueSlot cell) {
        super(activity, cell, false);
    }

    @Override
    public void refresh() {
        refreshText();
    }

    @Override
    public void onClick(View view) {
        AndroidUtils.hideKeyboard(activity);
        if (cell.isEditable()) {
            return;
        }
        sendCellEvent(activity.getActivityId(), cell.handler);
    }
}
