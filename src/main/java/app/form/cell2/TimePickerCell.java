/*
 * Lets the user pick a time of day for a cell that holds epoch milliseconds, through a
 * TimePickerDialog whose set and remove actions both store the value and commit the cell.
 */
package app.form.cell2;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TimePicker;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;
import app.sync2.SyncService;
import app.ui.AndroidUtils;

import com.lorvalix.R;

import java.util.Calendar;

public class TimePickerCell extends SelectableCell {

    public TimePickerCell(ActionBarActivityBase activity, ValueSlot cell) {
        super(activity, cell, false);
    }

    @Override
    public void refresh() {
        refreshText();
    }

    @Override
    public void onClick(View v) {
        if (cell.isEditable()) {
            return;
        }
        AndroidUtils.hideKeyboard((Activity) activity);
        Calendar c = Calendar.getInstance();
        Long value = (Long) cell.getRawValue();
        // A missing or non-positive stored value leaves the picker starting at the current time.
        if (value != null && value > 0) {
            c.setTimeInMillis(value);
        }
        // The final false shows the picker in 12-hour form with AM/PM.
        TimePickerDialog tp = new TimePickerDialog(activity,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int h, int m) {
                        // The result comes from a fresh current Calendar with only hour and minute
                        // replaced, so it carries today's date and the current seconds. Example:
                        // picking 14:30 stores today at 14:30.
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, h);
                        c.set(Calendar.MINUTE, m);
                        setValue(c.getTimeInMillis());
                        cell.commit();
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
        // The neutral button clears the value to null and commits.
        tp.setButton(DialogInterface.BUTTON_NEUTRAL,
                SyncService.INSTANCE.context.getString(R.string.btn_remove),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setValue(null);
                        cell.commit();
                    }
                });
        tp.setCanceledOnTouchOutside(false);
        tp.show();
    }

}
