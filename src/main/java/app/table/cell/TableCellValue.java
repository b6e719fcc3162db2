/*
 * Base type for all cell values and the registry that rebuilds them from JSON. Each subclass names
 * its type, and writeTo records that name and the read-only flag. create uses the stored type to
 * pick a factory class, instantiates it by reflection and lets it read the remaining fields.
 * Subclasses may override asLong, read-only state, interning and display text, which default to
 * null, false, nothing and toString.
 */
package app.table.cell;

import app.serialization.JsonObject;
import app.ui.util.ActivityLauncher;
import app.util.StringInterner;
import java.util.HashMap;
import java.util.Map;

public abstract class TableCellValue {
    public interface Factory {
        TableCellValue read(JsonObject v);
    }

    /**
     * Keys must match the subclasses' getTypeName results so that written JSON can be read back.
     * Each factory class needs a public no-argument constructor for newInstance.
     */
    public static final Map<String, Class<? extends Factory>> FACTORIES = new HashMap<String, Class<? extends Factory>>();

    static {
        FACTORIES.put("city", CityCellValue.Factory.class);
        FACTORIES.put("dateTime", DateTimeCellValue.Factory.class);
        FACTORIES.put("decimal", DecimalCellValue.Factory.class);
        FACTORIES.put("location", LocationCellValue.Factory.class);
        FACTORIES.put("number", NumberCellValue.Factory.class);
        FACTORIES.put("state", StateCellValue.Factory.class);
        FACTORIES.put("text", TextCellValue.Factory.class);
        FACTORIES.put("true", BooleanCellValue.Factory.class);
        FACTORIES.put("unit", UnitCellValue.Factory.class);
        FACTORIES.put("contact", ContactCellValue.Factory.class);
        FACTORIES.put("post", PostCellValue.Factory.class);
        FACTORIES.put("image", ImageCellValue.Factory.class);
        FACTORIES.put("led", LedCellValue.Factory.class);
    }

    public static TableCellValue create(JsonObject json) {
        TableCellValue store = null;
        if (!json.isNull("type")) {
            try {
                // An unregistered type makes get return null, so the newInstance call throws. That
                // and any failure inside read are caught, logged with the JSON and turned into a
                // null result. A null type also gives null, without logging.
                store = FACTORIES.get(json.get("type").getAsString()).newInstance().read(json);
            }
            catch (Exception e) {
                ActivityLauncher.jsonLogger.logError(e, "TableCellValue.create, %s", json);
            }
        }
        return store;
    }

    public abstract int compareValue(TableCellValue other);

    public abstract String getTypeName();

    public abstract boolean hasValue();

    public Long asLong() {
        return null;
    }

    public boolean isReadOnly() {
        return false;
    }

    public void translate(StringInterner formatter) {
    }

    public String toDisplayString() {
        return toString();
    }

    public void writeTo(JsonObject c) {
        c.putString("type", getTypeName());
        c.json.addProperty("readOnly", (Boolean) isReadOnly());
    }
}
