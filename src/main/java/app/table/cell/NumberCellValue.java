/*
 * A whole-number cell whose text is the number itself, built on first use and cached. It has a
 * value only when the number is set, sorts numerically against any cell that yields asLong, and
 * stores the number and read-only flag in JSON.
 */
package app.table.cell;

import app.serialization.JsonObject;
import app.util.Utils;

public class NumberCellValue extends TableCellValue {
    public final Long number;
    public boolean readOnly;
    public String displayText;

    public NumberCellValue(Long number) {
        this.number = number;
    }

    public NumberCellValue(Long number, boolean readOnly) {
        this.number = number;
        this.readOnly = readOnly;
    }

    @Override
    public String getTypeName() {
        return "number";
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
        return String.valueOf(number);
    }

    @Override
    public Long asLong() {
        return number;
    }

    @Override
    public String toString() {
        if (displayText == null) {
            // Because the number is final, the cached text stays correct. A null number caches an
            // empty string.
            displayText = number == null ? "" : String.valueOf(number);
        }
        return displayText;
    }

    @Override
    public void writeTo(JsonObject g) {
        super.writeTo(g);
        // The base class already wrote readOnly, and re-adding it replaces the same property. The
        // value key is left out for a null number.
        if (number != null) {
            g.json.addProperty("value", number);
            g.json.addProperty("readOnly", (Boolean) readOnly);
        }
    }

    public static class Factory implements TableCellValue.Factory {
        @Override
        public TableCellValue read(JsonObject json) {
            boolean readOnly = json.get("readOnly").getAsBoolean();
            // Checks the raw JSON element, so a missing or null value reads back as a null number.
            Long value = !json.isNullValue(json.json.get("value"))
                ? Long.valueOf(json.get("value").getAsLong())
                : null;
            return new NumberCellValue(value, readOnly);
        }
    }

}
