/*
 * A location cell that displays only the city, or an empty string when the location or its city is
 * missing. Value checks, interning, sorting and JSON storage come from LocationCellValue, and its
 * factory reuses the shared location reader.
 */
package app.table.cell;

import app.serialization.JsonObject;
import com.weltatix.model.poll.SyncLocationInfo;

public class CityCellValue extends LocationCellValue {
    public CityCellValue(SyncLocationInfo location) {
        super(location);
    }

    @Override
    public String getTypeName() {
        return "city";
    }

    @Override
    public String toString() {
        return location == null || location.city == null
            ? ""
            : location.city;
    }

    public static class Factory extends LocationCellValue.Factory {
        @Override
        public TableCellValue read(JsonObject json) {
            return new CityCellValue(readLocation(json));
        }
    }
}
