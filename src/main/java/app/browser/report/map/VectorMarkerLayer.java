/*
 * Places the server state's marker collection on a Google map in one of two ways. When the cluster
 * flag is set, markers go through a ClusterManager whose MarkerRenderer applies custom icons;
 * otherwise each item becomes one plain map marker. Shape names are looked up in ICON_RES_IDS and
 * turned into colored bitmaps by createIcon, which keeps one base bitmap per drawable in the
 * fragment's iconCache, shared by both paths. Every marker position also extends the given bounds
 * builder, and the map markers carry their model Marker as tag.
 */
package app.browser.report.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import app.geo.marker.Marker;
import app.geo.marker.MarkerCluster;
import app.grid.session.GridSession;
import app.core.model.web.WebFormItem;
import app.ui.AndroidUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.lorvalix.R;

import java.util.HashMap;
import java.util.Map;

public class VectorMarkerLayer extends BaseMapFragment {

    /**
     * Maps shape names to vector drawables. Lookups are case sensitive, and any name missing here,
     * including null and "pin", gets no custom icon from createIcon.
     */
    public static final Map<String, Integer> ICON_RES_IDS = new HashMap<>();

    static {
        ICON_RES_IDS.put("rect", R.drawable.map_vector_rect);
        ICON_RES_IDS.put("rectMed", R.drawable.map_vector_rect_medium);
        ICON_RES_IDS.put("rectBig", R.drawable.map_vector_rect_big);

        ICON_RES_IDS.put("Solidrect", R.drawable.map_vector_rect_solid);
        ICON_RES_IDS.put("SolidrectMed", R.drawable.map_vector_rect_solid_medium);
        ICON_RES_IDS.put("SolidrectBig", R.drawable.map_vector_rect_solid_big);

        ICON_RES_IDS.put("circle", R.drawable.map_vector_circle);
        ICON_RES_IDS.put("circleMed", R.drawable.map_vector_circle_medium);
        ICON_RES_IDS.put("circleBig", R.drawable.map_vector_circle_big);

        ICON_RES_IDS.put("Solidcircle", R.drawable.map_vector_circle_solid);
        ICON_RES_IDS.put("SolidcircleMed", R.drawable.map_vector_circle_solid_medium);
        ICON_RES_IDS.put("SolidcircleBig", R.drawable.map_vector_circle_solid_big);

        ICON_RES_IDS.put("triangle", R.drawable.map_vector_triangle);
        ICON_RES_IDS.put("triangleMed", R.drawable.map_vector_triangle_medium);
        ICON_RES_IDS.put("triangleBig", R.drawable.map_vector_triangle_big);

        ICON_RES_IDS.put("Solidtriangle", R.drawable.map_vector_triangle_solid);
        ICON_RES_IDS.put("SolidtriangleMed", R.drawable.map_vector_triangle_solid_medium);
        ICON_RES_IDS.put("SolidtriangleBig", R.drawable.map_vector_triangle_solid_big);

        ICON_RES_IDS.put("circlePin", R.drawable.map_vector_circle_pin);
        ICON_RES_IDS.put("cross", R.drawable.map_vector_cross);
    }

    /**
     * Base bitmaps keyed by drawable resource id, filled lazily by createIcon and handed to
     * MarkerRenderer in cluster mode.
     */
    public final SparseArray<Bitmap> iconCache = new SparseArray<>();

    @Override
    public void u() {
    }

    @Override
    public void b(GoogleMap m, LatLngBounds.Builder boundsBuilder) {

        // Nothing is drawn without server state or cluster items. An empty collection only shows a
        // toast and then falls through to loops that add nothing.
        WebFormItem serverState = ((GridSession) getReportState().reportSource).getServerState();
        if (serverState == null) return;
        MarkerCluster cluster = serverState.clusterItems;
        if (cluster == null) return;
        if (cluster.markers.size() == 0) {
            AndroidUtils.showToast(R.string.str_nothing_to_see);
        }

        FragmentActivity activity = getActivity();

        if (cluster.cluster) {

            // Cluster mode: the manager takes over the map's camera-idle and marker-click
            // listeners, and the items are only handed to it with addItem.
            ClusterManager<MarkerItem> clusterManager = new ClusterManager<>(activity, m);
            MarkerRenderer renderer = new MarkerRenderer(activity, iconCache, m, clusterManager);

            // The renderer must be swapped in before the manager is registered with the map, or
            // the default icons would be used. Swapping clears the default renderer's markers
            // first, so none of them stays on the map.
            clusterManager.setRenderer(renderer);
            m.setOnCameraIdleListener(clusterManager);

            // the cluster manager handles the map's marker clicks
            m.setOnMarkerClickListener(clusterManager);

            for (Marker v : cluster) {
                MarkerItem item = new MarkerItem(v);
                // Bounds include each item's position even though the item may end up drawn inside
                // a cluster.
                boundsBuilder.include(item.getPosition());
                // The manager adds each item under its write lock so clustering cannot read the
                // collection while it changes.
                clusterManager.addItem(item);
            }

        } else {
            for (Marker v : cluster) {
                LatLng ll = new LatLng(v.lat, v.lng);
                MarkerOptions options = new MarkerOptions();
                options.position(ll);

                // The primary color is the fallback when the marker has no color of its own. If
                // the shape is not in ICON_RES_IDS, icon is null and the map's default marker icon
                // stays.
                int primary = getResources().getColor(R.color.color_primary);
                BitmapDescriptor icon = createIcon(activity, iconCache, v.shape, v.colorOrDefault(primary));
                if (icon != null) {
                    options.icon(icon);
                }
                m.addMarker(options).setTag(v);

                boundsBuilder.include(ll);
            }
        }
    }

    /**
     * Returns a descriptor for shape tinted with color, or null when the shape has no drawable.
     * Example: the first "rect" request in red draws map_vector_rect through an SRC_ATOP red
     * filter into a new bitmap, caches it under its resource id and returns it. A later "rect" in
     * blue finds that bitmap and draws it through an SRC_IN blue filter into a new bitmap, keeping
     * the shape's alpha but replacing its color.
     */
    public static BitmapDescriptor createIcon(Context ctx, SparseArray<Bitmap> iconCache, String shape, int color) {

        Integer iconId = ICON_RES_IDS.get(shape);
        if (iconId == null) {
            return null;
        }

        Bitmap bitmap = iconCache.get(iconId);
        if (bitmap == null) {
            Drawable d = ContextCompat.getDrawable(ctx, iconId);
            // The drawable's intrinsic size is used for both its bounds and the bitmap, so the
            // icon is rendered at its natural pixel size.
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            d.setBounds(0, 0, w, h);
            d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));

            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            d.draw(canvas);
            // The cached bitmap keeps the first caller's tint. Later callers get it recolored by
            // the else branch.
            iconCache.put(iconId, bitmap);

        } else {
            // A cached bitmap is recolored with SRC_IN into a new bitmap, so descriptors built
            // earlier from the cached bitmap keep their own pixels.
            Paint paint = new Paint();
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tinted);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            bitmap = tinted;
        }

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Cluster renderer that replaces the icon of single, unclustered items with a createIcon
     * bitmap, using the same iconCache as the unclustered path.
     */
    public static class MarkerRenderer extends DefaultClusterRenderer<MarkerItem> {

        public Context context;
        public SparseArray<Bitmap> iconCache;

        public MarkerRenderer(Context context,
                              SparseArray<Bitmap> iconCache, GoogleMap map,
                              ClusterManager<MarkerItem> clusterManager) {
            super(context, map, clusterManager);
            this.context = context;
            this.iconCache = iconCache;
        }

        @Override
        public void onClusterItemRendered(MarkerItem item, com.google.android.gms.maps.model.Marker markerOptions) {
            // The default handling runs before the icon and tag are changed below.
            super.onClusterItemRendered(item, markerOptions);
            Marker marker = item.data;

            // The icon is replaced only when getShape() is non-null and the shape field is set to
            // something other than "pin". The icon itself is built from getShape(), and a name
            // missing from ICON_RES_IDS keeps the current icon.
            String shape = marker.getShape();
            if (shape != null) {
                // pins keep the renderer's default icon
                boolean customShape = marker.shape != null && !marker.shape.equals("pin");
                if (customShape) {
                    int googleText = context.getResources().getColor(R.color.color_primary);
                    BitmapDescriptor icon = createIcon(context, iconCache, shape, marker.colorOrDefault(googleText));
                    if (icon != null) {
                        markerOptions.setIcon(icon);
                    }
                }
            }

            // The tag is set on every rendered item marker, whether or not its icon changed.
            markerOptions.setTag(marker);
        }
    }

    /**
     * ClusterItem adapter around a model Marker. Position, title and snippet are read from the
     * Marker on each call rather than copied when the item is built.
     */
    public static class MarkerItem implements ClusterItem {

        public Marker data;

        public MarkerItem(Marker data) {
            this.data = data;
        }

        @Override
        public LatLng getPosition() {
            return new LatLng(data.lat, data.lng);
        }

        @Override
        public String getSnippet() {
            return data.snippet;
        }

        @Override
        public String getTitle() {
            return data.title;
        }
    }
}
