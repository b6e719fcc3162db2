/*
 * Models a route as a required first marker followed by an array of waypoints, with conversion to
 * and from a JsonObject bundle. getWaypoints returns a fixed-size list backed by that array.
 */
package app.geo.route;

import app.geo.marker.Marker;
import app.serialization.JsonArray;
import app.serialization.JsonObject;

import java.util.Arrays;
import java.util.Collection;

public class Route {
    public final Marker firstPoint;
    public Waypoint[] nextPoints;
    /**
     * Shared by every route without waypoints, so it must never be written into.
     */
    public static final Waypoint[] EMPTY_WAYPOINTS = new Waypoint[]{};

    public Route (Marker firstPoint) {
        if (firstPoint == null){
            // A null first point is rejected at once, so firstPoint is never null.
            throw new NullPointerException();
        }
        this.firstPoint = firstPoint;
        this.nextPoints = EMPTY_WAYPOINTS;
    }

    public Collection<Waypoint> getWaypoints() {
        return Arrays.asList(nextPoints);
    }

    public JsonObject toBundle() {
        JsonObject bundle = new JsonObject();

        bundle.put("firstPoint", firstPoint.toBundle());
        // An empty waypoint array is left out. The reading constructor maps a missing "nextPoints"
        // back to EMPTY_WAYPOINTS.
        if(nextPoints.length > 0) {
            com.google.gson.JsonArray A = new com.google.gson.JsonArray();
            for(Waypoint point : nextPoints) {
                A.add(point.toBundle().json);
            }
            bundle.json.add("nextPoints", A);
        }
        return bundle;
    }

    public Route(JsonObject bundle) {
        this.firstPoint = new Marker(new JsonObject(bundle.get("firstPoint").getAsJsonObject()));
        JsonArray points = bundle.getJsonArray("nextPoints");
        if(points != null) {
            int len = points.size();
            nextPoints = new Waypoint[len];
            for (int i = 0; i < len; i++) {
                nextPoints[i] = new Waypoint(points.getObject(i));
            }
        } else {
            nextPoints = EMPTY_WAYPOINTS;
        }

    }
}
