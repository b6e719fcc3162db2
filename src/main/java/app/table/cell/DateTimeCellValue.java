/*
 * A cell holding a timestamp together with its formatted date-and-time text, which is fixed at
 * construction. It has a value only for timestamps above zero and sorts by the timestamp through
 * asLong. JSON keeps just the timestamp and read-only flag, so reading it back regenerates the
 * text.
 */
package app.table.cell;

import app.serialization.JsonObject;
import app.util.DateUtils2;
import app.util.StringInterner;
import app.util.Utils;
import java.util.Date;

public class DateTimeCellValue extends TableCellValue {
    public long timestamp;
    public String text;
    public boolean readOnly;

    public DateTimeCellValue(long value) {
        this.timestamp = value;
        this.text = DateUtils2.formatDateAndTime(value);
    }

    public DateTimeCellValue(long value, boolean readOnly) {
        this.timestamp = value;
        this.text = DateUtils2.formatDateAndTime(value);
        this.readOnly = readOnly;
    }

    @Override
    public void translate(StringInterner formatter) {
        text = formatter.intern(text);
    }

    @Override
    public String getTypeName() {
        return "dateTime";
    }

    @Override
    public boolean hasValue() {
        return timestamp > 0;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public String toDisplayString() {
        try {
            Date d = DateUtils2.parseShortDate(DateUtils2.formatShortDate(timestamp));
            return String.valueOf(d.getTime());
        }
        catch (Exception e) {
            return null;
        }
    }

    @Override
    public Long asLong() {
        return timestamp;
    }

    @Override
    public String toString() {
        return text != null
            ? text
            : "";
    }

    @Override
    public int compareValue(TableCellValue other) {
        // Compares against whatever the other cell returns from asLong, so number, decimal and
        // parsable text cells compare numerically. A null on either side is left to
        // compareNullable.
        return Utils.compareNullable(asLong(), other.asLong());
    }

    @Override
    public void writeTo(JsonObject c) {
        super.writeTo(c);
        Long value = timestamp;
        c.json.addProperty("value", value);
    }

    public static class Factory implements TableCellValue.Factory {
        @Override
        public TableCellValue read(JsonObject json) {
            long value = json.get("value").getAsLong();
            boolean readOnly = json.get("readOnly").getAsBoolean();
            return new DateTimeCellValue(value, readOnly);
        }
    }
}
