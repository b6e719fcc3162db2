package app.geo.route;

import c.d.c.n;
import app.geo.marker.Marker;
import app.serialization.JsonArray;
import app.serialization.JsonObject;

import java.util.Arrays;
import java.util.Collection;

public class Route {
    public final Marker firstPoint;
    public Waypoint[] nextPoints;
    public static final Waypoint[] EMPTY_WAYPOINTS = new Waypoint[]{};

    public Route (Marker firstPoint) {
        // firstPoint is required; only the waypoints may be empty.
        if (firstPoint == null){
            throw new NullPointerException();
        }
        this.firstPoint = firstPoint;
        this.nextPoints = EMPTY_WAYPOINTS;
    }

    /**
     * A fixed-size view backed by nextPoints; add and remove throw.
     */
    public Collection<Waypoint> getWaypoints() {
        return Arrays.asList(nextPoints);
    }

    public JsonObject toBundle() {
        JsonObject bundle = new JsonObject();

        bundle.a("firstPoint", firstPoint.toBundle());
        // nextPoints is omitted when empty, and the reading constructor turns a missing key back
        // into EMPTY_WAYPOINTS.
        if(nextPoints.length > 0) {
            n A = new n();
            for(Waypoint point : nextPoints) {
                A.a(point.toBundle().a);
            }
            bundle.a.a("nextPoints", A);
        }
        return bundle;
    }

    public Route(JsonObject bundle) {
        // Requires "firstPoint" to be present.
        this.firstPoint = new Marker(new JsonObject(bundle.a("firstPoint").i()));
        JsonArray points = bundle.g("nextPoints");
        if(points != null) {
            int len = points.a();
            nextPoints = new Waypoint[len];
            for (int i = 0; i < len; i++) {
                nextPoints[i] = new Waypoint(points.b(i));
            }
        } else {
            nextPoints = EMPTY_WAYPOINTS;
        }

    }
}
