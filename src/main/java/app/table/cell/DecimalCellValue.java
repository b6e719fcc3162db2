/*
 * An immutable numeric cell whose displayed text is supplied separately from its number. It has a
 * value only when the number is set, shows the supplied text only in that case, and sorts
 * numerically against any cell that yields asLong. JSON holds the number when present and the
 * display text, with empty text in place of null.
 */
package app.table.cell;

import app.serialization.JsonObject;
import app.util.Utils;

public class DecimalCellValue extends TableCellValue {
    public final Long number;
    public final String displayText;
    public final boolean readOnly;

    public DecimalCellValue(Long number, String displayText, boolean readOnly) {
        this.number = number;
        this.displayText = displayText;
        this.readOnly = readOnly;
    }

    @Override
    public String getTypeName() {
        return "decimal";
    }

    @Override
    public int compareValue(TableCellValue other) {
        return Utils.compareNullable(number, other.asLong());
    }

    @Override
    public boolean hasValue() {
        return number != null;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public String toDisplayString() {
        // A null number becomes the text "null", since String.valueOf receives a null object.
        return String.valueOf(number);
    }

    @Override
    public Long asLong() {
        return number;
    }

    @Override
    public String toString() {
        return number == null
            ? ""
            : displayText;
    }

    @Override
    public void writeTo(JsonObject c) {
        super.writeTo(c);
        // Leaving the key out for a null number lets readNumber restore null.
        if (number != null) {
            c.json.addProperty("value", number);
        }
        c.putString("displayValue", displayText == null ? "" : displayText);
    }

    public static class Factory implements TableCellValue.Factory {
        @Override
        public TableCellValue read(JsonObject json) {
            String text = json.get("displayValue").getAsString();
            boolean readOnly = json.get("readOnly").getAsBoolean();
            return new DecimalCellValue(readNumber(json), text, readOnly);
        }

        /**
         * Shared with UnitCellValue.Factory. Returns null when the JSON value is reported null,
         * and otherwise the value as a long.
         */
        public Long readNumber(JsonObject json) {
            return !json.isNull("value")
                ? Long.valueOf(json.get("value").getAsLong())
                : null;
        }
    }
}
