/*
 * Collects form entries in insertion order and tracks the label column width that every row
 * shares.
 */
package app.kvp.form;

import android.widget.TextView;

import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.form.field.BaseField;

import java.util.ArrayList;
import java.util.List;

public class FormEntries {

    public int maxWidth;
    public List<FormEntry> entries;

    public final TextView measureView;
    public int maxWidthLimit;

    public FormEntries() {
        entries = new ArrayList<>();
        // The measuring view is built from SyncService.INSTANCE.context, so that context must
        // exist when this object is created.
        measureView = new TextView(SyncService.INSTANCE.context);
        // Multiplying before dividing keeps integer precision; for example a 1080-pixel screen
        // gives a limit of 378.
        maxWidthLimit = AndroidUtils.getScreenWidth() * 35 / 100;
    }

    public FormEntry getEntry(int position) {
        return entries.get(position);
    }

    public FormEntry addEntry(
            String key,
            String label,
            BaseField field,
            String operator,
            String value,
            String[] options,
            String[] suggestions,
            String[] pickerOptions,
            ValueResolver resolver) {

        FormEntry fe = new FormEntry(key, label, field, operator, value, options, suggestions, pickerOptions, resolver);
        // maxWidth only grows toward the widest label and is then capped; labels measuring 200 and
        // 450 with a 378 limit leave it at 200, then 378.
        int w = AndroidUtils.setTextAndMeasure(measureView, fe.label);

        if (w > maxWidth) {
            maxWidth = w;
        }

        if (maxWidth > maxWidthLimit) {
            maxWidth = maxWidthLimit;
        }

        entries.add(fe);
        return fe;
    }

    public int getCount() {
        return entries.size();
    }
}
