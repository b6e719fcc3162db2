/*
 * A cell holding a location record, used as the base for the city and state cells. It has a value
 * only when both coordinates are set, builds its text from the most specific place names present,
 * and sorts by that text. JSON storage nests the location object under "value" and reads it back
 * through the shared Gson instance.
 */
package app.table.cell;

import app.serialization.GsonAdapters;
import app.serialization.JsonObject;
import app.util.StringInterner;
import app.util.TextUtils2;
import app.util.Utils;
import com.weltatix.model.poll.SyncLocationInfo;

public class LocationCellValue extends TableCellValue {
    public SyncLocationInfo location;

    public LocationCellValue(SyncLocationInfo location) {
        this.location = location;
    }

    @Override
    public void translate(StringInterner formatter) {
        if (location != null) {
            location = new SyncLocationInfo(
                location.latitude,
                location.longitude,
                formatter.intern(location.city),
                formatter.intern(location.state),
                formatter.intern(location.country),
                formatter.intern(location.zip),
                formatter.intern(location.area)
            );
        }
    }

    @Override
    public String getTypeName() {
        return "location";
    }

    @Override
    public boolean hasValue() {
        return location != null && location.latitude != null && location.longitude != null;
    }

    @Override
    public String toString() {
        // Example: area "Downtown" and city "Springfield" give "Downtown, Springfield", and area
        // alone gives "Downtown". With neither, state is used, then country, then an empty string.
        // State and country never join the area or city text.
        if (location != null) {
            StringBuilder b = new StringBuilder();
            boolean value = false;
            if (!TextUtils2.isNullOrEmpty(location.area)) {
                b.append(location.area);
                value = true;
            }
            if (!TextUtils2.isNullOrEmpty(location.city)) {
                if (value) {
                    b.append(", ");
                }
                b.append(location.city);
                value = true;
            }
            if (value) {
                return b.toString();
            }
            else if (!TextUtils2.isNullOrEmpty(location.state)) {
                return location.state;
            }
            else if (!TextUtils2.isNullOrEmpty(location.country)) {
                return location.country;
            }
        }
        return "";
    }

    @Override
    public void writeTo(JsonObject c) {
        super.writeTo(c);
        if (location != null) {
            c.put("value", location.toGson());
        }
    }

    @Override
    public int compareValue(TableCellValue other) {
        // A null other is compared as a null string rather than dereferenced.
        String s1 = toString(), s2 = other != null ? other.toString() : null;
        return Utils.compareStrings(s1, s2);
    }

    public static class Factory implements TableCellValue.Factory {
        @Override
        public TableCellValue read(JsonObject json) {
            return new LocationCellValue(readLocation(json));
        }

        public SyncLocationInfo readLocation(JsonObject json) {
            // A missing or null "value" object yields a null location, which the cell treats as
            // having no value.
            JsonObject gsonPair = json.getObject("value");
            return gsonPair == null ? null : GsonAdapters.gson.fromJson(gsonPair.json, SyncLocationInfo.class);
        }
    }
}
