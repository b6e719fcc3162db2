/*
 * Shows a date field's millisecond value as text and edits it through the platform
 * DatePickerDialog. showDatePicker seeds the picker from the normalized stored value, or from the
 * current date, and writes the picked date back as a Long or as its decimal string depending on
 * the field type, then commits. A neutral remove button clears the value instead. formatDate uses
 * the facet's time zone and date pattern when a facet exists, and a short date format otherwise.
 */
package app.form.cell2;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;

import app.contact.activity.ActionBarActivityBase;
import app.enterprise.EnterpriseFacet;
import app.form.field.BaseField;
import app.form.field.FieldValue;
import app.form.field.LongValue;
import app.form.state.ValueSlot;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.util.DateUtils2;
import app.enterprise.editor.Theme;

import com.lorvalix.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date formatter cell. Keeps and formats date values.
 */
public class DateCell extends SelectableCell {

	public DateCell(ActionBarActivityBase activity, ValueSlot cell) {
		super(activity, cell, false);
	}

	/**
	 * Opens native date picker dialog for the given field and value.
	 * @param callback cell containing the date.
	 */
	public static void showDatePicker(FormCell callback) {
		DatePickerDialog picker = null;
		try {
			final Calendar calendar = Calendar.getInstance();
			final ValueSlot cell = callback.cell;
			BaseField fieldDef = cell.definition;
			// The value is normalized by the field definition before it is read. A null, zero or
			// negative time leaves the calendar on the current date.
			FieldValue value = fieldDef.normalize(cell.model);
			final Long millis = (value != null) ? ((LongValue) value).value : null;
			if ((millis != null) && (millis > 0L)) {
				calendar.setTimeInMillis(millis);
			}
			picker = new DatePickerDialog(callback.activity, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// The calendar starts from the current moment, so only year, month and day
					// come from the picker; hour, minute and second stay those of now. The month
					// is 0-based, as in Calendar.
					Calendar newCalendar = Calendar.getInstance();
					newCalendar.set(Calendar.YEAR, year);
					newCalendar.set(Calendar.MONTH, monthOfYear);
					newCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					// Date-typed fields store a Long; other fields store the same millisecond
					// count as a string.
					Object newValue = (fieldDef.isDateType()) ? ((Long) newCalendar.getTimeInMillis()) : (String.valueOf(newCalendar.getTimeInMillis()));
					callback.setValue(newValue);
					cell.commit();
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			picker.setButton(DialogInterface.BUTTON_NEUTRAL, SyncService.INSTANCE.context.getString(R.string.btn_remove), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.setValue(null);
					cell.commit();
				}
			});
			// Taps outside the dialog do not dismiss it, so the picker stays open until one of its
			// buttons is used.
			picker.setCanceledOnTouchOutside(false);
			picker.show();
		} catch (Exception e) {
		}
	}

	@Override
	public void refresh() {
		String dateText = formatDate(cell.model);
		setTextValue(dateText, false);
	}

	@Override
	public void onClick(View v) {
		// The picker opens only when isEditable() returns false.
		if (cell.isEditable()) {
			return;
		}
		AndroidUtils.hideKeyboard((Activity) activity);
		showDatePicker(this);
	}

	/**
	 * Expects a LongValue, and any other FieldValue throws ClassCastException. A null value gives
	 * an empty string.
	 */
	public static String formatDate(FieldValue x) {
		String dateText = "";
		if (x != null) {
			LongValue longValue = (LongValue) x;
			EnterpriseFacet variety = SyncService.INSTANCE.enterpriseCentral.getFacet();
			if (variety != null) {
				Theme theme = variety.getFacetInfo();
				// When the facet has no info, the time zone and the date pattern each fall back to
				// null, and formatWithPattern receives those nulls.
				TimeZone timeZone = (theme != null) ? theme.timeZone : null;
				theme = variety.getFacetInfo();
				dateText = DateUtils2.formatWithPattern(longValue.value, timeZone, (theme != null) ? theme.dateFormat : null);
			} else {
				dateText = DateUtils2.formatShortDate(longValue.value);
			}
		}
		return dateText;
	}

}
