/*
 * A web table that also carries service-given menus and colours. The constructor reads the base
 * table from the JSON first, then "menuOptions", and then, only when a "colors" object is present,
 * a LayoutMetrics built from defaults and overridden by that object. writeTo adds back only the
 * menus on top of the base table.
 */
package app.grid.snapshot;

import app.grid.session.LayoutMetrics;
import app.serialization.JsonObject;
import app.util.StringInterner;

/**
 * A table read from the "webTableResult" a web service sent, with the menus ("menuOptions") and
 * colours ("colors") the service gives it.
 */
public class DeltaGridSnapshot extends GridSnapshot {

    public MenuOptions menuOptions;
    public LayoutMetrics metrics;

    public DeltaGridSnapshot(StringInterner interner, JsonObject json) {
        super(interner);
        readFrom(json);
        menuOptions = MenuOptions.fromJson(json.getObject("menuOptions"));
        JsonObject colors = json.getObject("colors");
        // Without colours, metrics stays null, which GridSession.applyResult takes as a signal to
        // keep the current colours.
        if (colors != null) {
            metrics = new LayoutMetrics();
            metrics.readFrom(colors);
        }
    }

    @Override
    public void writeTo(JsonObject json) {
        super.writeTo(json);
        if (menuOptions != null) {
            json.put("menuOptions", menuOptions.toJson());
        }
    }
}
