/*
 * A location cell that displays only the state, or an empty string when the location or its state
 * is missing. Value checks, interning, sorting and JSON storage come from LocationCellValue, and
 * its factory reuses the shared location reader.
 */
package app.table.cell;

import app.serialization.JsonObject;
import com.weltatix.model.poll.SyncLocationInfo;

public class StateCellValue extends LocationCellValue {
    public StateCellValue(SyncLocationInfo location) {
        super(location);
    }

    @Override
    public String getTypeName() {
        return "state";
    }

    @Override
    public String toString() {
        return location == null || location.state == null
            ? ""
            : location.state;
    }

    public static class Factory extends LocationCellValue.Factory {
        @Override
        public TableCellValue read(JsonObject json) {
            return new StateCellValue(readLocation(json));
        }
    }
}
