/*
 * Draws each route from the session's server state onto a Google map: a tinted marker at the
 * route's first point, a dot marker at every waypoint, and polylines joining them. Every marker
 * position is added to the supplied bounds builder. When the route map carries a sorter, each
 * route is first replaced by the result of findSpanningTree, and the unsorted route is kept if
 * that call throws or returns null. b does the drawing through addMarker and createPolyline, and
 * it tints the markerIcon and dotIcon bitmaps that onCreateView decodes.
 */
package app.browser.report.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.client.core.App;
import app.geo.marker.Marker;
import app.geo.route.KruskalSorter;
import app.geo.route.Route;
import app.geo.route.RouteMap;
import app.geo.route.Waypoint;
import app.core.model.web.WebFormItem;
import app.grid.session.GridSession;
import app.android.AndroidPlatform;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.util.ColorPalette;
import app.util.TextUtils2;
import app.util.Utils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lorvalix.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PolylineLayer extends BaseMapFragment {

    /**
     * Dotted-line pattern: a dot followed by a gap sized from the default_min_plus_one_gap
     * dimension. b compares patterns by reference, and every dotted waypoint gets this same list.
     */
    public static final PatternItem DOT_CAP = new Dot();
    public static final PatternItem DASH_PATTERN = new Gap(SyncService.dimenPx(R.dimen.default_min_plus_one_gap));
    public static final List<PatternItem> PATTERNS = Arrays.asList(DOT_CAP, DASH_PATTERN);

    /**
     * Used by createPolyline as the stroke width of every polyline, taken from the same dimension
     * as the dash gap.
     */
    public static final int GAP_WIDTH = SyncService.dimenPx(R.dimen.default_min_plus_one_gap);

    /**
     * Base icons decoded in onCreateView. b passes them to AndroidUtils.tintBitmap with each
     * route's color, so they have to be decoded before b runs.
     */
    public Bitmap markerIcon;
    public Bitmap dotIcon;

    @Override
    public void u() {
    }

    @Override
    public void b(GoogleMap m, LatLngBounds.Builder boundsBuilder) {
        WebFormItem serverState = ((GridSession) getReportState().reportSource).getServerState();
        if (serverState == null) return;
        RouteMap routes = serverState.polylines;
        if (routes == null) return;

        // An empty route map only shows a toast, and the loop below then draws nothing.
        if (routes.routes.size() == 0) {
            AndroidUtils.showToast(R.string.str_nothing_to_see);
        }

        if (routes.sorter != null) {
            // Sorted routes go into a new LinkedHashMap under the same keys, so drawing keeps the
            // original iteration order.
            Map<String, Route> nroutes = new LinkedHashMap<>(routes.routes.size());
            for (Map.Entry<String, Route> e : routes.routes.entrySet()) {
                Route route = e.getValue();
                Route sorted;
                try {
                    sorted = ((KruskalSorter) routes.sorter).findSpanningTree(route);
                } catch (Throwable t) {
                    StringBuilder builder = new StringBuilder("PolyLineSorter, name = ");
                    ((KruskalSorter) routes.sorter).getName();
                    String message = builder.append("Krushkal").append(", polyLine = ").append(route.toBundle()).toString();
                    ((AndroidPlatform) App.platform).logError(message, new Object[]{t});
                    sorted = null;
                }
                nroutes.put(e.getKey(), sorted != null ? sorted : route);
            }
            routes.routes = nroutes;
        }

        for (Route route : routes.routes.values()) {

            Marker point = route.firstPoint;
            String ownerId = point.syncId;

            // A first point with no syncId uses the color_primary resource. Otherwise ColorPalette
            // picks the color from the syncId.
            int routeColor;
            if (ownerId == null) {
                routeColor = getActivity().getResources().getColor(R.color.color_primary);
            } else {
                routeColor = ColorPalette.colorForKey(ownerId);
            }

            {
                LatLng ll = new LatLng(point.lat, point.lng);
                Bitmap routeIcon = AndroidUtils.tintBitmap(markerIcon, point.colorOrDefault(routeColor));
                addMarker(m, boundsBuilder, point, routeIcon, ll);
            }

            Collection<Waypoint> waypoints = route.getWaypoints();
            if (waypoints.size() > 0) {
                // Every waypoint dot in a route shares this one icon, built before the loop from
                // the first point's color or routeColor.
                Bitmap routeIcon = AndroidUtils.tintBitmap(dotIcon, point.colorOrDefault(routeColor));

                PolylineOptions currentRoute = null;
                // previousPoint starts at the first point, so the first polyline leads out of that
                // marker rather than from the first waypoint.
                LatLng previousPoint = new LatLng(point.lat, point.lng);

                // a new polyline starts whenever the line color or pattern changes
                for (Waypoint wp : waypoints) {
                    LatLng ll = new LatLng(wp.lat, wp.lng);
                    Marker waypoint = new Marker(wp.lat, wp.lng);
                    waypoint.title = wp.title;

                    addMarker(m, boundsBuilder, waypoint, routeIcon, ll);

                    // A waypoint's line color comes from its own lineColor string when that is
                    // present, else from routeColor. Its pattern is PATTERNS only for "dotted",
                    // and null (a solid line) otherwise.
                    int lineColor = TextUtils2.isNullOrEmpty(wp.lineColor) ? routeColor : ((AndroidPlatform) App.platform).parseColor(wp.lineColor);
List<PatternItem> pattern = Utils.equalsSafe(wp.linePattern, "dotted") ? PATTERNS : null;

                    // Example: first point A, then W1 and W2 red and W3 blue. Polyline A-W1-W2 is
                    // built. At W3 it is added to the map, and a new polyline starts at W2 and
                    // takes W3, so the pieces share end points.
                    if (currentRoute == null) {
                        currentRoute = createPolyline(lineColor, pattern, previousPoint);
                    } else if (currentRoute.getColor() != lineColor
                            || currentRoute.getPattern() != pattern) {
                        m.addPolyline(currentRoute);
                        currentRoute = createPolyline(lineColor, pattern, previousPoint);
                    }

                    currentRoute.add(ll);
                    previousPoint = ll;
                }
                // finally add the polyline if it's existing
                if (currentRoute != null) {
                    m.addPolyline(currentRoute);
                }
            }
        }
    }

    /**
     * Centers the icon on ll, tags the map marker with the model Marker, and widens the bounds
     * builder to include the point.
     */
    public final void addMarker(GoogleMap m, LatLngBounds.Builder boundsBuilder, Marker point, Bitmap routeIcon, LatLng ll) {
        MarkerOptions options = new MarkerOptions();
        options.position(ll);
        options.icon(BitmapDescriptorFactory.fromBitmap(routeIcon));
        options.anchor(0.5f, 0.5f);
        m.addMarker(options).setTag(point);
        boundsBuilder.include(ll);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mark);
        dotIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_dot_mark);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Starts a polyline at ll, passed by callers as the previous point. A null pattern gives a
     * solid line.
     */
    public final PolylineOptions createPolyline(int lineColor, List<PatternItem> pattern, LatLng ll) {
        PolylineOptions polyline = new PolylineOptions();
        polyline.width(GAP_WIDTH);
        // Segments meet with round joints.
        polyline.jointType(JointType.ROUND);
        polyline.color(lineColor);
        polyline.pattern(pattern);
        polyline.add(ll);
        return polyline;
    }
}
