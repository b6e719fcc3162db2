package app.geo.marker;

import c.d.c.q;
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
     * Returns defaultColor when color is null or empty; otherwise the parsed color replaces it.
     */
    public int colorOrDefault(int defaultColor) {
        if(!TextUtils2.isNullOrEmpty(this.color)) {
            defaultColor = ActivityLauncher.jsonLogger.parseColor(this.color);
        }
        return defaultColor;
    }

    public Marker(JsonObject bundle) {
        this.lat = bundle.a("lat").f();
        this.lng = bundle.a("lng").f();
        q time = bundle.a.a("time");
        // A missing or null "time" becomes 0, and toBundle omits time 0, so the two round-trip.
        this.time = bundle.a(time) ? 0 : time.k();
        this.title = bundle.a("title", (String) null);
        this.snippet = bundle.a("snippetOrUrl", (String) null);
        this.urlData = bundle.a("urlData", (String) null);
        this.color = bundle.a("color", (String) null);
        this.shape = bundle.a("shape", (String) null);
        this.imageUrl = bundle.a("imageUrl", (String) null);
        this.syncId = bundle.a("syncId", (String) null);
        this.photoId = bundle.a("photoId", (String) null);
    }

    public JsonObject toBundle() {
        JsonObject obj = new JsonObject();
            obj.a("lat",lat)
            .a("lng", lng);

        if(time != 0) {
            obj.a("time", time);
        }

        obj.b("title", title)
                .b("snippetOrUrl", snippet)
                .b("urlData", urlData)
                .b("color", color);
        // "pin" is not written, so reading the bundle back yields a null shape rather than "pin".
        if(!Utils.equalsSafe(shape, "pin")) {
            obj.b("shape", shape);
        }
        obj.b("imageUrl", imageUrl)
                .b("syncId", syncId)
                .b("photoId", photoId)
        ;
        return obj;
    }
}
