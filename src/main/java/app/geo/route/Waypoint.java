/*
 * Holds a route stop's position, optional line pattern, line colour and title, and converts it to
 * and from a JsonObject bundle.
 */
package app.geo.route;

import app.serialization.JsonObject;

public class Waypoint {
    public double lat, lng;
    public String linePattern, lineColor;
    public String title;

    /**
     * The style fields and title start as null; KruskalSorter uses this constructor for the plain
     * waypoint it makes from the first point.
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

        bundle.put("lat", lat).put("lng", lng);
        bundle.putString("linePattern", linePattern)
                .putString("lineColor", lineColor)
                .putString("title", title)
        ;

        return bundle;
    }

    public Waypoint(JsonObject bundle) {
        this.lat = bundle.get("lat").getAsDouble();
        this.lng = bundle.get("lng").getAsDouble();
        // Missing style keys and a missing title are read back as null.
        this.linePattern = bundle.getString("linePattern", (String) null);
        this.lineColor  = bundle.getString("lineColor", (String) null);
        this.title = bundle.getString("title", (String) null);
    }
}
