/*
 * A cell value that always reports having a value and always displays "Yes". It carries no data,
 * so reading it from JSON just creates a fresh instance.
 */
package app.table.cell;

import app.serialization.JsonObject;
import app.util.Utils;

public class BooleanCellValue extends TableCellValue {
    public String getTypeName() {
        // Matches the "true" key under which this class's factory is registered in
        // TableCellValue.FACTORIES.
        return "true";
    }

    @Override
    public boolean hasValue() {
        return true;
    }

    @Override
    public String toString() {
        return "Yes";
    }

    @Override
    public int compareValue(TableCellValue other) {
        return Utils.compareStrings(toString(), other.toString());
    }

    public static class Factory implements TableCellValue.Factory {
        @Override
        public TableCellValue read(JsonObject json) {
            return new BooleanCellValue();
        }
    }

}
