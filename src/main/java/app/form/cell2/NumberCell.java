/*
 * Specializes TextCell2 for whole numbers. The keyboard is numeric with a sign key, input is
 * capped at 18 characters, and saved text is parsed as a long, while empty text sets the value to
 * null.
 */
package app.form.cell2;

import android.text.InputFilter;
import android.text.InputType;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;
import app.ui.AppLogger;
import app.util.TextUtils2;

public class NumberCell extends TextCell2 {
    public NumberCell(ActionBarActivityBase activity, ValueSlot cell) {
        super(activity, cell);
    }

    @Override
    public void applyInputType() {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    @Override
    public void applyFilters() {
        // Eighteen characters always fit in a long, since the largest such number,
        // 999999999999999999, is below Long.MAX_VALUE.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(18)};
        editText.setFilters(filters);
    }

    @Override
    public void saveValue(String text) {
        if (!TextUtils2.isNullOrEmpty(text)) {
            try {
                long value = Long.parseLong(text);
                cell.setValue(value);
            } catch (Exception e) {
                AppLogger.logError(e, "setValue");
            }
        } else {
            cell.setValue(null);
        }
    }
}
