/*
 * Formats and parses timestamps for display. Shared format instances cover fixed US patterns and
 * the locale's short, medium and long styles, while methods that set a time zone build their own
 * instance or a clone. The relative and day-label methods compare a target Calendar with the
 * current one to pick a format, and the duration helpers turn millisecond spans into padded clock
 * strings.
 */
package app.util;

import app.sync.model.TableBridge;
import app.ui.util.ActivityLauncher;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils2 {
	/**
	 * Locale.US keeps the twelve-hour text and AM/PM marker the same whatever the device language.
	 */
	public static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
			"MM/dd/yyyy hh:mm:ss a", Locale.US);

	/**
	 * Same fields as DATE_TIME_FORMAT, joined by underscores instead of slashes, spaces and
	 * colons.
	 */
	public static final DateFormat FILE_DATE_FORMAT = new SimpleDateFormat(
			"MM_dd_yyyy_hh_mm_ss_a", Locale.US);

	public static final SimpleDateFormat MONTH_DAY_TIME_FORMAT = new SimpleDateFormat(
			"MMM dd, hh:mm:ss a", Locale.getDefault());

	public static final SimpleDateFormat WEEKDAY_FORMAT = new SimpleDateFormat(
			"EEE", Locale.getDefault());

	public static final DateFormat SHORT_TIME_FORMAT = DateFormat
			.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

	public static final DateFormat SHORT_DATE_FORMAT = DateFormat
			.getDateInstance(DateFormat.SHORT, Locale.getDefault());

	public static final DateFormat MEDIUM_DATE_FORMAT = DateFormat
			.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

	public static final DateFormat MEDIUM_TIME_FORMAT = DateFormat
			.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());

	public static final DateFormat LONG_DATE_FORMAT = DateFormat
			.getDateInstance(DateFormat.LONG, Locale.getDefault());

	/**
	 * Cached localized labels, null until formatDayLabel first needs them.
	 */
	public static String todayLabel;
	public static String yesterdayLabel;

	/**
	 * Builds a new format on each call, so setting the time zone (or the default zone when tz is
	 * null) leaves the shared formats untouched.
	 */
	public static String formatDate(final TimeZone tz, final long millis) {
		final DateFormat df = new SimpleDateFormat("MM/dd/yyyy",
				Locale.US);
		df.setTimeZone(orDefaultZone(tz));
		return df.format(new Date(millis));
	}

	public static String formatDateTime(final long millis) {
		// Zero counts as unset and returns the literal "0" rather than a formatted epoch.
		return millis == 0L ? "0" : DATE_TIME_FORMAT.format(new Date(millis));
	}

	public static String formatFileStamp(final long millis) {
		return millis == 0L ? "0" : FILE_DATE_FORMAT.format(new Date(millis));
	}

	/**
	 * Compares three Calendar fields in turn: a mismatch on the first gives a medium date, on the
	 * second a short date, and on the third the weekday name; a full match gives only the short
	 * time.
	 */
	public static String formatRelative(final long millis) {
		final Calendar targetCalendar = Calendar.getInstance();
		targetCalendar.setTimeInMillis(millis);
		final Calendar nowCalendar = Calendar.getInstance();
		boolean sameYear = nowCalendar.get(1) == targetCalendar.get(1);
		if (sameYear) {
			boolean sameWeek = nowCalendar.get(3) == targetCalendar.get(3);
			if (sameWeek) {
				boolean sameDay = nowCalendar.get(6) == targetCalendar.get(6);
				if (sameDay) {
					return formatShortTime(millis);
				}
				return WEEKDAY_FORMAT.format(new Date(millis));
			}
			return SHORT_DATE_FORMAT.format(new Date(millis));
		}
		return MEDIUM_DATE_FORMAT.format(new Date(millis));
	}

	public static String formatLocalized(final long millis) {
		// Delegates entirely to ActivityLauncher.jsonLogger.formatRelativeTime.
		final TableBridge b = ActivityLauncher.jsonLogger;
		final String label = b.formatRelativeTime(millis);
		return label;
	}

	public static String formatMediumDate(final long millis) {
		return MEDIUM_DATE_FORMAT.format(new Date(millis));
	}

	public static String formatMediumTime(final long millis) {
		return MEDIUM_TIME_FORMAT.format(new Date(millis));
	}

	public static String formatDayLabel(final long millis) {
		final Calendar targetCalendar = Calendar.getInstance();
		targetCalendar.setTimeInMillis(millis);
		final Calendar nowCalendar = Calendar.getInstance();
		boolean sameDay = nowCalendar.get(1) == targetCalendar.get(1)
				&& nowCalendar.get(6) == targetCalendar.get(6);
		if (sameDay) {
			// Both labels are read once and kept until loadLabels reads them in a new language.
			return todayLabel == null ? (todayLabel = ActivityLauncher.todayText) : todayLabel;
		}
		// Steps the current calendar back one unit of the same field, then repeats the comparison
		// to choose the second cached label.
		nowCalendar.add(6, -1);
		sameDay = nowCalendar.get(1) == targetCalendar.get(1)
				&& nowCalendar.get(6) == targetCalendar.get(6);
		if (sameDay) {
			return yesterdayLabel == null ? (yesterdayLabel=ActivityLauncher.yesterdayText): yesterdayLabel;
		}
		return LONG_DATE_FORMAT.format(new Date(millis));
	}

	public static String formatShortDate(final long millis) {
		return SHORT_DATE_FORMAT.format(new Date(millis));
	}

	public static String formatShortTime(final long millis) {
		return SHORT_TIME_FORMAT.format(new Date(millis));
	}

	/**
	 * Any failure, ParseException included, leaves through rethrow unchanged, so callers get the
	 * checked exception without a throws clause.
	 */
	public static Date parseDate(final TimeZone tz, final String data) {
		try {
			final DateFormat df = new SimpleDateFormat("MM/dd/yyyy",
					Locale.US);
			df.setTimeZone(orDefaultZone(tz));
			return df.parse(data);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	public static Date parseTime(final TimeZone tz, final String data) {
		try {
			final DateFormat df = new SimpleDateFormat("hh:mm a",
					Locale.US);
			df.setTimeZone(orDefaultZone(tz));
			return df.parse(data);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * Builds the shortest clock string that fits; e.g. 3,723,000 ms is 3723 s, 62 min and 1 h,
	 * giving "01:02:03", and 45,000 ms gives "00:45". Under one second it returns null.
	 */
	public static String formatDuration(final long delta) {
		long delta1 = delta / 1000L;
		final long minutes = delta1 / 60L;
		final long hours = minutes / 60L;
		final long days = hours / 24L;
		int hours2 = (int) (hours%24);
		int minutes2 = (int) (minutes%60);
		int sec2 = (int) (delta1%60);
		if (days > 0) {
			return String.format("%d:%02d:%02d:%02d", days, hours2, minutes2, sec2);
		}
		if (hours > 0) {
			return String.format("%02d:%02d:%02d", hours2, minutes2, sec2);
		}
		// When minutes is 0, minutes2 equals minutes, so both branches print the same form.
		return minutes > 0 ? String.format("%02d:%02d", minutes2, sec2) : (delta1 > 0 ? String.format("%02d:%02d", minutes, sec2) : null);
	}

	public static String formatDateAndTime(final long millis) {
		return formatShortDate(millis) + " " + formatShortTime(millis);
	}

	/**
	 * Unlike formatDuration, spans under a second give "00:00" and minutes never fold into hours;
	 * e.g. 125,000 ms gives "02:05" and 6,000,000 ms gives "100:00".
	 */
	public static String formatMinutesSeconds(final long duration) {
		final long duration1 = duration / 1000;
		if (duration1 <= 0) {
			return "00:00";
		}
		final long minutes = duration1 / 60;
		if (minutes == 0) {
			return new StringBuilder("00:").append(duration1 > 9 ? duration1 : ("0" + duration1)).toString();
		}
		long seconds = duration1 - 60 * minutes;
		return new StringBuilder().append(minutes > 9 ? minutes : ("0" + minutes)).append(":").append(seconds > 9 ? seconds : ("0" + seconds)).toString();
	}

	public static Date parseShortDate(final String text) throws ParseException {
		return SHORT_DATE_FORMAT.parse(text);
	}

	/**
	 * Wraps hours at 24 and drops the hour part when it is zero; e.g. 90,061,000 ms is 25 h 1 min
	 * 1 s and prints as "01:01:01".
	 */
	public static String formatClock(long millis) {
		final long seconds = (millis / 1000) % 60;
		final long minutes = (millis / (60 * 1000)) % 60;
		final long hours = (millis / (60 * 60 * 1000)) % 24;
		return hours == 0 ? TextUtils2.formatDefault("%02d:%02d", minutes, seconds) : TextUtils2.formatDefault("%02d:%02d:%02d", hours, minutes, seconds);
	}

	public static String formatWithPattern(final long millis, final TimeZone timezone, final String pattern) {
		// With a null pattern, a copy of the shared short-date format is used, so setting a time
		// zone does not change it for other callers.
		final DateFormat format = pattern == null ? (DateFormat) SHORT_DATE_FORMAT.clone() : new SimpleDateFormat(pattern);
		// A null time zone keeps the format's own zone, which for a new SimpleDateFormat is the
		// default zone.
		if (timezone != null) {
			format.setTimeZone(timezone);
		}
		return format.format(new Date(millis));
	}

	public static TimeZone orDefaultZone(TimeZone tz) {
		if (tz == null) {
			tz = TimeZone.getDefault();
		}
		return tz;
	}

	/**
	 * The unchecked cast to T lets a checked exception be thrown without declaring it. The method
	 * never returns, and callers write throw rethrow(ex) only so the compiler sees the branch end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}
}
