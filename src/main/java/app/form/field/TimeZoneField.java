/*
 * Time zone field whose value is two lines: a zone ID, a newline, then the raw offset in seconds.
 * parseZone turns a display name into that form. asText shows it again as a display name with an
 * hours:minutes offset, and asPlain keeps just the ID.
 */
package app.form.field;

import contact.ListSerializer;
import app.util.TextUtils2;
import app.ui.util.ActivityLauncher;

import java.util.Iterator;
import java.util.TimeZone;

public class TimeZoneField extends TextField {

    public TimeZoneField(KeyedValue context) {
        super(context, "timeZone");
    }

    public static String firstLine(String str) {
        // Returns the text before the first newline, or empty text when there is none;
        // "Europe/Paris\n3600" gives "Europe/Paris".
        final int pos = str.indexOf('\n');
        return pos >= 0 ? str.substring(0, pos) : "";
    }

    @Override
    public String asText(FieldValue value) {
        final String time = ((StringValue) value).value;
        if (!TextUtils2.isNullOrEmpty(time)) {
            final TimeZone tz = TimeZone.getTimeZone(firstLine(time));
            return formatZone(tz);
        }
        return time;
    }

    @Override
    public String asPlain(FieldValue value) {
        return firstLine(((StringValue) value).value);
    }

    @Override
    public BaseField copyWith(KeyedValue context) {
        return new TimeZoneField(context);
    }

    @Override
    public FieldValue parseStrict(String strValue, String[] errorPtr) {
        try {
            return parseZone(strValue);
        } catch (Exception ex) {
            errorPtr[0] = ActivityLauncher.invalidValueText;
            return null;
        }
    }

    public StringValue parseZone(String name) {
        // Only the text before the first "GMT" is matched, so text made by formatZone, a display
        // name followed by " GMT h:m", maps back to that name.
        final String[] parts = name.split("GMT");
        if ((parts != null) && (parts.length > 0)) {
            final String gmtDisplayName = parts[0];
            // IDs are scanned in the order TimeZone returns them, and the first with an equal
            // default display name wins. Its offset is stored in seconds, so 3600000 ms becomes
            // "3600".
            for (String timeZoneID : TimeZone.getAvailableIDs()) {
                final TimeZone tz = TimeZone.getTimeZone(timeZoneID);
                if (tz.getDisplayName().equals(gmtDisplayName.trim())) {
                    // The first line is the TimeZoneID and the second is the offset.
                    return fromParts(timeZoneID, String.valueOf(tz.getRawOffset() / 1000));
                }
            }
        }
        return null;
    }

    public static StringValue fromParts(String timeZoneID, String rawOffset) {
        return new StringValue(timeZoneID + "\n" + rawOffset);
    }

    public static String formatZone(TimeZone tz) {
        // The raw offset in minutes is split into hours and minutes: 19800000 ms is 330 minutes,
        // shown as "GMT 5:30".
        final int minuteOffset = tz.getRawOffset() / (1000 * 60);
        return tz.getDisplayName() + " GMT " + minuteOffset / 60 + ":" + minuteOffset % 60;
    }

    @Override
    public void writeTo(ListSerializer serializer) {
        serializer.appendString(context.serialize());
        serializer.appendString(type);
        serializer.appendInt(0);
    }

    //region Deserialization
    public TimeZoneField(KeyedValue context, Iterator<String> iter) {
        super(context, "timeZone");
        // Reads the argument count and skips that many entries; writeTo always writes zero.
        final int len = Integer.parseInt(iter.next());
        for (int i = 0; i < len; ++i) {
            iter.next(); // Skip the unused arguments.
        }
    }
    //endregion
}
