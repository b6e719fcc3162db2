/*
 * Describes a map marker by its position, display strings, colour, shape, timestamp and ids, and
 * converts it to and from a JsonObject bundle. Both Route and KruskalSorter use this bundle form
 * to copy markers.
 */
package app.geo.marker;

import com.google.gson.JsonElement;
import app.serialization.JsonObject;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import app.util.Utils;

public class Marker {
    public double lat, lng;
    public String title, snippet, imageUrl, color, shape;
    public long time;
    public String urlData;
    public String syncId;
    public String photoId;

    public Marker (double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public String getShape() {
        return shape;
    }

    /**
     * The colour string is parsed only when it is non-empty; otherwise the caller's default is
     * returned.
     */
    public int colorOrDefault(int defaultColor) {
        if(!TextUtils2.isNullOrEmpty(this.color)) {
            defaultColor = ActivityLauncher.jsonLogger.parseColor(this.color);
        }
        return defaultColor;
    }

    public Marker(JsonObject bundle) {
        this.lat = bundle.get("lat").getAsDouble();
        this.lng = bundle.get("lng").getAsDouble();
        JsonElement time = bundle.json.get("time");
        // A missing or JSON-null time becomes 0, and toBundle leaves out a time of 0, so this
        // value survives a round trip.
        this.time = bundle.isNull(time) ? 0 : time.getAsLong();
        this.title = bundle.getString("title", (String) null);
        // The snippet is read from and written to the key "snippetOrUrl", not "snippet".
        this.snippet = bundle.getString("snippetOrUrl", (String) null);
        this.urlData = bundle.getString("urlData", (String) null);
        this.color = bundle.getString("color", (String) null);
        this.shape = bundle.getString("shape", (String) null);
        this.imageUrl = bundle.getString("imageUrl", (String) null);
        this.syncId = bundle.getString("syncId", (String) null);
        this.photoId = bundle.getString("photoId", (String) null);
    }

    public JsonObject toBundle() {
        JsonObject obj = new JsonObject();
            obj.put("lat",lat)
            .put("lng", lng);

        if(time != 0) {
            obj.put("time", time);
        }

        obj.putString("title", title)
                .putString("snippetOrUrl", snippet)
                .putString("urlData", urlData)
                .putString("color", color);
        // A shape equal to "pin" is not written, so reading the bundle back gives a null shape in
        // its place.
        if(!Utils.equalsSafe(shape, "pin")) {
            obj.putString("shape", shape);
        }
        obj.putString("imageUrl", imageUrl)
                .putString("syncId", syncId)
                .putString("photoId", photoId)
        ;
        return obj;
    }
}
