/*
 * A plain-text cell, also the base for image and LED cells. It has a value only for non-empty
 * text, shows null text as an empty string, sorts as text, and offers a numeric view by parsing
 * its text. JSON holds the text under "value" with an empty string in place of null.
 */
package app.table.cell;

import app.serialization.JsonObject;
import app.util.StringInterner;
import app.util.Utils;

public class TextCellValue extends TableCellValue {
    public String text;
    public boolean readOnly;

    public TextCellValue(String text) {
        this.text = text;
    }

    public TextCellValue(String text, boolean readOnly) {
        this.text = text;
        this.readOnly = readOnly;
    }

    @Override
    public String getTypeName() {
        return "text";
    }

    @Override
    public int compareValue(TableCellValue other) {
        return Utils.compareStrings(toString(), other == null ? null : other.toString());
    }

    @Override
    public boolean hasValue() {
        return text != null && text.length() > 0;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public Long asLong() {
        if (text != null) {
            try {
                // Text with a dot is parsed as a double and truncated toward zero, so "12.7" gives
                // 12 and "-3.9" gives -3. Other text must be a plain integer, so "1e5" or "abc"
                // end in the caught exception and return null.
                return text.contains(".")
                    ? Long.valueOf((long) Double.parseDouble(text))
                    : Long.parseLong(text);
            }
            catch (NumberFormatException e) {
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return text != null
            ? text
            : "";
    }

    @Override
    public void translate(StringInterner formatter) {
        text = formatter.intern(text);
    }

    @Override
    public void writeTo(JsonObject c) {
        super.writeTo(c);
        c.putString("value", text == null ? "" : text);
    }

    public static class Factory implements TableCellValue.Factory {
        @Override
        public TableCellValue read(JsonObject json) {
            String text = json.getString("value", (String) null);
            boolean readOnly = json.get("readOnly").getAsBoolean();
            return new TextCellValue(text, readOnly);
        }
    }
}
