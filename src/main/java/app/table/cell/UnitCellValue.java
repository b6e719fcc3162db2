/*
 * A decimal cell stored under the "unit" type. It keeps the number, display text and read-only
 * flag of DecimalCellValue, and its factory reads the same keys through the inherited readNumber.
 */
package app.table.cell;

import app.serialization.JsonObject;

public class UnitCellValue extends DecimalCellValue {
    public UnitCellValue(Long number, String text, boolean readOnly) {
        super(number, text, readOnly);
    }

    @Override
    public String getTypeName() {
        return "unit";
    }

    public static class Factory extends DecimalCellValue.Factory {
        @Override
        public TableCellValue read(JsonObject json) {
            String text = json.get("displayValue").getAsString();
            boolean readOnly = json.get("readOnly").getAsBoolean();
            return new UnitCellValue(readNumber(json), text, readOnly);
        }
    }

}
