/*
 * A text cell stored under the "led" type. Apart from the type name, all behavior and JSON fields
 * come from TextCellValue, and its factory reads the same value and read-only keys.
 */
package app.table.cell;

import app.serialization.JsonObject;

public class LedCellValue extends TextCellValue {

    public LedCellValue(String text, boolean readOnly) {
        super(text, readOnly);
    }

    @Override
    public String getTypeName() {
        return "led";
    }

    public static class Factory extends TextCellValue.Factory {
        @Override
        public TableCellValue read(JsonObject json) {
            String text = json.getString("value", (String) null);
            boolean readOnly = json.get("readOnly").getAsBoolean();
            return new LedCellValue(text, readOnly);
        }
    }
}
