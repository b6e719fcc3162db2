/*
 * Lets the user choose a time zone for a cell in a custom AlertDialog that lists every ID from
 * TimeZone.getAvailableIDs in a spinner. The dialog reads the current zone from the first line of
 * the cell's value and keeps the selected ID and its standard offset in its own fields. On OK it
 * stores TimeZoneField.fromParts of the two and commits the cell. Remove clears the value and
 * commits, and Cancel only closes.
 */
package app.form.cell2;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.FieldValue;
import app.form.field.StringValue;
import app.form.field.TimeZoneField;
import app.form.state.ValueSlot;
import app.ui.AndroidUtils;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.util.TimeZone;

public class TimeZoneCell extends SelectableCell {

    public TimeZoneCell(ActionBarActivityBase activity, ValueSlot cell) {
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
        TimeZoneDialog dlg = new TimeZoneDialog();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Inner dialog that uses the enclosing cell's activity, cell and setValue; timeZoneId and
     * offsetSeconds hold the pending choice until OK is pressed.
     */
    public class TimeZoneDialog extends AlertDialog {

        public String timeZoneId;
        public String offsetSeconds;

        public TimeZoneDialog() {
            super(activity);
            setCancelable(false);
            setTitle(cell.definition.getLabel());

            FieldValue value = cell.model;
            View content = activity.getLayoutInflater().inflate(
                    R.layout.form_cell_time_zone_dialog, null);
            final Spinner zones = (Spinner) content.findViewById(R.id.timezone);
            final EmojiTextView zoneText = (EmojiTextView) content
                    .findViewById(R.id.timezoneText);

            content.findViewById(R.id.btnEdit).setVisibility(View.GONE);
            AndroidUtils.setLocaleTextDirection(zones);
            int selectedIndex = 0;
            String[] zoneIds = TimeZone.getAvailableIDs();
            // With no value the device's default zone is preselected. An ID not in the available
            // list leaves the first entry selected.
            timeZoneId = value != null ? TimeZoneField.firstLine(value.toString())
                    : TimeZone.getDefault().getID();
            for (int i = 0; i < zoneIds.length; i++) {
                if (timeZoneId.equals(zoneIds[i])) {
                    selectedIndex = i;
                    break;
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, zoneIds);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            zones.setAdapter(adapter);

            zones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                        long id) {
                    // The offset is the zone's raw offset in whole seconds, without daylight
                    // saving. Example: a zone at UTC+05:30 gives "19800".
                    timeZoneId = (String) parent.getItemAtPosition(position);
                    TimeZone tz = TimeZone.getTimeZone(timeZoneId);
                    offsetSeconds = String.valueOf(tz.getRawOffset() / 1000);
                    zoneText.setText(TimeZoneField.formatZone(tz));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    /* NOP */
                }
            });
            // offsetSeconds is set only by the listener above, so OK stores the offset from the
            // last selection event.
            zones.setSelection(selectedIndex);

            View remove = content.findViewById(R.id.btnRemove);
            // Remove is offered only when the cell has a default and currently holds a value.
            remove.setVisibility(cell.hasDefault && value != null ? View.VISIBLE
                    : View.GONE);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(null);
                    cell.commit();
                    dismiss();
                }
            });
            content.findViewById(R.id.btnCancel).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
            View ok = content.findViewById(R.id.btnOk);
            ok.setVisibility(View.VISIBLE);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the stored value from the selected ID and offset; the dialog closes
                    // only after the cell is committed.
                    StringValue value = TimeZoneField.fromParts(timeZoneId, offsetSeconds);
                    setValue(value.value);
                    cell.commit();
                    dismiss();
                }
            });
            setView(content);
        }

    }

}
