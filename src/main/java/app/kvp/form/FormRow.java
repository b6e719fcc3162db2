/*
 * Builds and drives one key, operator and value line of the form. The constructor inflates the row
 * and wires its listeners once; bind then points the row at an entry, and every listener reads and
 * writes that current entry, so a recycled row keeps working after rebinding. Operator choices go
 * through OptionClickListener, picker choices through PickerClickListener or the date and time
 * dialogs, and each route ends by writing entry.value or entry.operationText together with the
 * matching view.
 */
package app.kvp.form;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TimePicker;

import app.form.field.BaseField;
import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;
import app.util.TextUtils2;
import app.util.Utils;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.base.kvpView.KvpValueTextView;

import java.util.Calendar;

public class FormRow {

    public final Activity activity;
    public View rowView;
    public FormEntry entry;
    public EmojiTextView keyView;
    public EmojiTextView opView;
    public KvpValueTextView valueView;
    public ImageView optionsButton;

    public FormRow(final Activity activity, ViewGroup vg) {
        this.activity = activity;

        rowView = LayoutInflater.from(activity).inflate(R.layout.key_value_line_comp_layout, vg, false);

        keyView = (EmojiTextView)rowView.findViewById(R.id.keyTextView);

        opView = (EmojiTextView)rowView.findViewById(R.id.opTextView);
        opView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These options are already sorted by FormEntry; OptionClickListener maps the
                // chosen index back into this same array.
                String[] options = entry.options;
                if (options != null) {
                    ActivityLauncher.showItemsDialog(activity, "", options, new OptionClickListener(FormRow.this, options));
                }
            }
        });

        valueView = (KvpValueTextView)rowView.findViewById(R.id.valueTextView);

        optionsButton = (ImageView)rowView.findViewById(R.id.options);

        // picker options:
        // * Select Date
        // * Select Time
        // * Pop up the list of options
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] pickerOptions = entry.pickerOptions;
                if (pickerOptions == null) {
                    return;
                } else if (pickerOptions.length == 1 && pickerOptions[0].equalsIgnoreCase("SelectTime")) {
                    showTimePicker();
                } else {
                    ActivityLauncher.showItemsDialog(activity, "", entry.pickerOptions, new PickerClickListener(FormRow.this, entry.pickerOptions));
                }
            }
        });

        valueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valueView.showDropDown();
            }
        });

        valueView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newValue = s.toString();
                ListAdapter la = valueView.getAdapter();
                // Refilters the suggestion drop-down only when there are suggestions and non-empty
                // text to filter by.
                if (la != null && la.getCount() > 0 && !TextUtils2.isNullOrEmpty(newValue)) {
                    valueView.performFiltering(newValue, 0);
                }

                FormEntry fe = entry;
                // Each text change, typed or set by code, is written back to the bound entry, so
                // the entry holds the on-screen text.
                if (!Utils.equalsSafe(fe.value, newValue)) {
                    fe.value = newValue;
                }
            }
        });

        valueView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus filters with an empty prefix, resetting the suggestions before
                    // any text is typed.
                    valueView.performFiltering("", 0);
                }
            }
        });
    }

    public void bind(FormEntries entries, int position) {
        // entry must be set before setText below, because the text watcher writes the new text
        // into whichever entry is bound at that moment.
        entry = entries.getEntry(position);

        keyView.setText(entry.label);
        // Every row uses the same maxWidth, so the value columns line up.
        keyView.setWidth(entries.maxWidth);

        opView.setText(entry.operationText);
        opView.setVisibility(entry.options == null? View.GONE : View.VISIBLE);

        valueView.setText(entry.value);
        // A disabled entry only disables the value view; input type and suggestions are set for
        // enabled entries alone.
        if (entry.disabled) {
            valueView.setEnabled(false);
        } else {
            valueView.setEnabled(true);

            BaseField field = entry.valueType;
            // Check, decimal, unit and quantity fields get a numeric keyboard that allows a
            // decimal point; all other fields get plain text input.
            if (field.isCheckType() || field.isDecimal() || field.isUnit() || field.isQuantity()) {
                valueView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else {
                valueView.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            if (entry.suggestions != null && entry.suggestions.length > 0) {
                // Example: three suggestions cap the drop-down at the popup_max_width dimension,
                // while one or two keep the height the view already has.
                if (entry.suggestions.length > 2) {
                    int h = (int) activity.getResources().getDimension(R.dimen.popup_max_width);
                    valueView.setDropDownHeight(h);
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, entry.suggestions);
                valueView.setAdapter(adapter);
            } else {
                valueView.setAdapter(null);
            }
        }

        optionsButton.setVisibility(entry.pickerOptions == null? View.GONE : View.VISIBLE);
    }

    /**
     * Opens on today's date; the picked year, month and day replace those fields of the current
     * time, and the formatted short date is applied through applyValue.
     */
    public final void showDatePicker() {
        Calendar cal = Calendar.getInstance();
        DatePickerDialog dateDialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, day);

                        applyValue(FormRow.this, DateUtils2.formatShortDate(c.getTimeInMillis()));
                    }
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        dateDialog.show();
    }

    /**
     * Opens on the current time in 12-hour mode and cannot be dismissed by touching outside; the
     * chosen hour and minute are set on today's date and applied as a short time.
     */
    public final void showTimePicker() {
        Calendar cal = Calendar.getInstance();
        TimePickerDialog timeDialog = new TimePickerDialog(activity,
                new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);

                        applyValue(FormRow.this, DateUtils2.formatShortTime(c.getTimeInMillis()));
                    }
                },
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                false);

        timeDialog.setCanceledOnTouchOutside(false);
        timeDialog.show();
    }

    /**
     * Updates the entry before the view, then places the cursor after the last character; for a
     * non-null value the text watcher then finds the entry already equal.
     */
    public static void applyValue(FormRow row, String value) {
        row.entry.setValue(value);
        row.valueView.setText(value);
        if (value != null) {
            row.valueView.setSelection(value.length());
        }
    }
}
