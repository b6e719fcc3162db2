/*
 * Shows a fixed "click here" label in the primary color instead of the field's value. On tap it
 * hides the keyboard and, when isEditable returns false, sends the cell's handler event with the
 * activity id.
 */
package app.form.cell2;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;
import app.ui.AndroidUtils;

import com.lorvalix.R;

public class ClickHereCell extends SelectableCell {

    public ClickHereCell(ActionBarActivityBase activity, ValueSlot cell) {
        super(activity, cell, false);
        textView.setText(activity.getResources().getString(R.string.str_click_here));
        textView.setTextColor(activity.getResources().getColor(R.color.color_primary));
    }

    @Override
    public View getView() {
        return textView;
    }

    /**
     * Left empty so the fixed label set in the constructor is never replaced by the cell's value.
     */
    @Override
    public void refresh() {
    }

    @Override
    public void onClick(View view) {
        AndroidUtils.hideKeyboard(activity);
        if (!cell.isEditable()) {
            sendCellEvent(activity.getActivityId(), cell.handler);
        }
    }

}
