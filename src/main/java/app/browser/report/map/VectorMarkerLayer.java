package app.browser.report.map;

import a.b.h.a.y;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.SparseArray;

import app.geo.marker.Marker;
import app.geo.marker.MarkerCluster;
import app.grid.session.GridSession;
import app.core.model.web.WebFormItem;
import app.ui.AndroidUtils;

import c.d.a.a.j.h.u;
import c.d.a.a.j.i.g;
import c.d.a.a.j.m;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.lorvalix.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Map layer that draws the session's cluster markers, either through a cluster manager or as one
 * plain marker per item.
 */
public class VectorMarkerLayer extends BaseMapFragment {

    /**
     * Keys are the shape names sent with each marker; a shape missing here gets no custom icon and
     * keeps the map's default marker.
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
     * Keyed by drawable resource id, so all markers of one shape share one bitmap regardless of
     * color.
     */
    public final SparseArray<Bitmap> iconCache = new SparseArray<>();

    @Override
    public void u() {
    }

    @Override
    public void b(c.d.a.a.j.b_2 m, LatLngBounds.a_2 boundsBuilder) {

        // Nothing is drawn until the session has server state carrying cluster items.
        WebFormItem serverState = ((GridSession) getRecord().session).getServerState();
        if (serverState == null) return;
        MarkerCluster cluster = serverState.clusterItems;
        if (cluster == null) return;
        // An empty marker list still goes on to set up the map; the toast only tells the user
        // there is nothing to show.
        if (cluster.markers.size() == 0) {
            AndroidUtils.showToast(R.string.str_nothing_to_see);
        }

        a.b.g.a.e_2 activity = getActivity();

        // When clustering is on, markers go through the cluster manager; otherwise each one is
        // added straight to the map.
        if (cluster.cluster) {

            c.d.e.a.f.c_2<MarkerItem> clusterManager = new c.d.e.a.f.c_2<>(activity, m);
            MarkerRenderer renderer = new MarkerRenderer(activity, iconCache, m, clusterManager);

            ((c.d.e.a.f.e.b_2<MarkerItem>) clusterManager.f).a((c.d.e.a.f.c_2.c_3<MarkerItem>) null);
            ((c.d.e.a.f.e.b_2<MarkerItem>) clusterManager.f).a((c.d.e.a.f.c_2.e_2<MarkerItem>) null);
            // Both collections are cleared before the custom renderer is installed so no marker
            // from the default renderer stays on the map.
            clusterManager.c.a();
            clusterManager.b.a();

            c.d.e.a.f.c_2<MarkerItem> innerManager = ((c.d.e.a.f.e.b_2<MarkerItem>) clusterManager.f).c_4;
            innerManager.b.b = null;
            innerManager.c.b = null;

            // The renderer must be swapped in before the manager is registered with the map, or
            // the default icons would be used.
            clusterManager.f = renderer;
            ((c.d.e.a.f.e.b_2<MarkerItem>) clusterManager.f).a();
            ((c.d.e.a.f.e.b_2<MarkerItem>) clusterManager.f).a((c.d.e.a.f.c_2.c_3<MarkerItem>) null);
            ((c.d.e.a.f.e.b_2<MarkerItem>) clusterManager.f).a((c.d.e.a.f.c_2.d_2<MarkerItem>) null);
            ((c.d.e.a.f.e.b_2<MarkerItem>) clusterManager.f).a((c.d.e.a.f.c_2.e_2<MarkerItem>) null);
            ((c.d.e.a.f.e.b_2<MarkerItem>) clusterManager.f).a((c.d.e.a.f.c_2.f<MarkerItem>) null);
            clusterManager.a();
            m.a(clusterManager);

            // hands the cluster manager to the map delegate through binder call 30
            try {
                u delegate = (u) m.a_5;
                m listener = new m(clusterManager);
                Parcel parcel = delegate.d();
                c.d.a.a.h.j.e_2.a(parcel, listener);
                delegate.b(30, parcel);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }

            // Bounds are grown per item so the camera can later fit every clustered marker.
            for (Marker v : cluster) {
                MarkerItem item = new MarkerItem(v);
                boundsBuilder.a(item.a());
                // Items are added under the manager's write lock so clustering cannot read the
                // collection while it changes.
                clusterManager.e.writeLock().lock();
                try {
                    clusterManager.d.a(item);
                } finally {
                    clusterManager.e.writeLock().unlock();
                }
            }

        } else {
            for (Marker v : cluster) {
                LatLng ll = new LatLng(v.lat, v.lng);
                g options = new g();
                options.a(ll);

                // Used only when the marker carries no color of its own.
                int primary = getResources().getColor(R.color.color_primary);
                c.d.a.a.j.i.a_2 icon = createIcon(activity, iconCache, v.shape, v.colorOrDefault(primary));
                if (icon != null) {
                    options.d = icon;
                }
                // The marker object is attached as tag so click handlers can get back to it.
                m.a(options).a(v);

                boundsBuilder.a(ll);
            }
        }
    }

    /**
     * Returns null for an unknown or null shape, letting callers fall back to the default icon.
     */
    public static c.d.a.a.j.i.a_2 createIcon(Context ctx, SparseArray<Bitmap> iconCache, String shape, int color) {

        Integer iconId = ICON_RES_IDS.get(shape);
        if (iconId == null) {
            return null;
        }

        // The first request for a shape draws the drawable at its intrinsic size and caches the
        // result.
        Bitmap bitmap = iconCache.get(iconId);
        if (bitmap == null) {
            Drawable d = a.b.g.b.b_2.c(ctx, iconId);
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            d.setBounds(0, 0, w, h);
            // SRC_ATOP keeps the drawable's alpha, so only its opaque pixels take the color.
            d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));

            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            d.draw(canvas);
            iconCache.put(iconId, bitmap);

        } else {
            // A cached bitmap is recolored in place with SRC_IN; every descriptor built earlier
            // from the same bitmap object shares those pixels.
            Paint paint = new Paint();
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }

        return y.a(bitmap);
    }

    /**
     * Cluster renderer that gives single markers their shape icon and attaches the marker as data.
     */
    public static class MarkerRenderer extends c.d.e.a.f.e.b_2<MarkerItem> {

        public Context context;
        public SparseArray<Bitmap> iconCache;

        public MarkerRenderer(Context context,
                              SparseArray<Bitmap> iconCache, c.d.a.a.j.b_2 map,
                              c.d.e.a.f.c_2<MarkerItem> clusterManager) {
            super(context, map, clusterManager);
            this.context = context;
            this.iconCache = iconCache;
        }

        @Override
        public void a(MarkerItem item, c.d.a.a.j.i.f markerOptions) {
            super.a(item, markerOptions);
            Marker marker = item.data;

            String shape = marker.getShape();
            if (shape != null) {
                // pins keep the renderer's default icon
                boolean customShape = marker.shape != null && !marker.shape.equals("pin");
                if (customShape) {
                    int googleText = context.getResources().getColor(R.color.color_primary);
                    c.d.a.a.j.i.a_2 icon = createIcon(context, iconCache, shape, marker.colorOrDefault(googleText));
                    if (icon != null) {
                        markerOptions.a(icon);
                    }
                }
            }

            markerOptions.a(marker);
        }
    }

    /**
     * Adapter exposing a marker's position, snippet and title to the cluster manager.
     */
    public static class MarkerItem implements c.d.e.a.f.b_2 {

        public Marker data;

        public MarkerItem(Marker data) {
            this.data = data;
        }

        public LatLng a() {
            return new LatLng(data.lat, data.lng);
        }

        @Override
        public String b() {
            return data.snippet;
        }

        @Override
        public String c() {
            return data.title;
        }
    }
}
