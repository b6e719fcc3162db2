package app.geo.route;

import app.serialization.JsonObject;

public class Waypoint {
    public double lat, lng;
    public String linePattern, lineColor;
    public String title;

    /**
     * Line style and title start null; toBundle passes them to b(), the same path Marker uses for
     * optional fields.
     */
    public Waypoint (double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        this.linePattern = null;
        this.lineColor = null;
        this.title = null;
    }

    public JsonObject toBundle() {
        JsonObject bundle = new JsonObject();

        bundle.a("lat", lat).a("lng", lng);
        bundle.b("linePattern", linePattern)
                .b("lineColor", lineColor)
                .b("title", title)
        ;

        return bundle;
    }

    public Waypoint(JsonObject bundle) {
        this.lat = bundle.a("lat").f();
        this.lng = bundle.a("lng").f();
        this.linePattern = bundle.a("linePattern", (String) null);
        this.lineColor  = bundle.a("lineColor", (String) null);
        this.title = bundle.a("title", (String) null);
    }
}
