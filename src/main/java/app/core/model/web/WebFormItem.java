/*
 * Reads one web form answer from JSON into the parts a screen may show: a table snapshot, map
 * markers, routes, an option group, a category product and HTML or PDF reports. The constructor
 * first looks for a wrapper key and, if it finds one, descends into it. That key then decides
 * whether the object is kept raw in options or split into the typed fields.
 */
package app.core.model.web;

import app.serialization.JsonObject;
import app.geo.marker.MarkerCluster;
import app.geo.route.RouteMap;
import app.grid.snapshot.DeltaGridSnapshot;
import app.menu.Product;
import app.util.StringInterner;
import app.ui.platform.AppLogger;
import app.ui.util.ActivityLauncher;

public class WebFormItem {

    public final DeltaGridSnapshot tableResult;
    public final MarkerCluster clusterItems;
    public final RouteMap polylines;
    public final OptionGroup optionGroup;
    public final JsonObject options;
    public Product categoryItem;
    public String htmlReport;
    public byte[] pdfReport;
    public String missingKey;

    public WebFormItem(StringInterner interner, JsonObject jsonObject) {
        // Keys are tested in order and each hit overwrites the last, so the final present key
        // wins: with both "webTable" and "webText" present, missingKey ends as "webText".
        if (!jsonObject.isNull(jsonObject.json.get("webOptions"))) {
            missingKey = "webOptions";
        }
        if (!jsonObject.isNull(jsonObject.json.get("webTable"))) {
            missingKey = "webTable";
        }
        if (!jsonObject.isNull(jsonObject.json.get("webId"))) {
            missingKey = "webId";
        }
        if (!jsonObject.isNull(jsonObject.json.get("webText"))) {
            missingKey = "webText";
        }
        if (!jsonObject.isNull(jsonObject.json.get("webCategory"))) {
            missingKey = "webCategory";
        }
        if (missingKey != null) {
            jsonObject = new JsonObject(jsonObject.get(missingKey).getAsJsonObject());
        }
        // Id and text answers are kept whole in options, and every typed field stays null.
        if ("webId".equals(missingKey) || isTextOnly()) {
            options = jsonObject;
            tableResult = null;
            clusterItems = null;
            polylines = null;
            optionGroup = null;
            categoryItem = null;
        } else {
            options = null;
            tableResult = !jsonObject.isNull(jsonObject.json.get("webTableResult"))
                    ? new DeltaGridSnapshot(interner, new JsonObject(jsonObject.get("webTableResult").getAsJsonObject())) : null;
            clusterItems = !jsonObject.isNull(jsonObject.json.get("locClusterItemSet"))
                    ? new MarkerCluster(new JsonObject(jsonObject.get("locClusterItemSet").getAsJsonObject())) : null;
            polylines = !jsonObject.isNull(jsonObject.json.get("locPolylineMap"))
                    ? new RouteMap(new JsonObject(jsonObject.get("locPolylineMap").getAsJsonObject())) : null;
            htmlReport = jsonObject.getString("htmlReport", (String) null);
            pdfReport = ((AppLogger) ActivityLauncher.jsonLogger).decodeBase64(jsonObject.getString("pdfReport", (String) null));
            // When the wrapper itself was "webOptions" or "webCategory", the unwrapped object is
            // parsed directly; otherwise the nested key is looked up inside it.
            optionGroup = "webOptions".equals(missingKey) ? OptionGroup.parseOrNull(jsonObject) : OptionGroup.parseOrNull(jsonObject.getObject("webOptions"));
            categoryItem = "webCategory".equals(missingKey) ? Product.fromJson(jsonObject) : Product.fromJson(jsonObject.getObject("webCategory"));
        }
    }

    /**
     * A missing report and a zero-length decoded report both count as no PDF.
     */
    public boolean hasPdf() {
        return (pdfReport != null) && (pdfReport.length > 0);
    }

    public boolean isTextOnly() {
        return "webText".equals(missingKey);
    }
}
