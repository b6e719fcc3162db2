package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapShapes;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Stand-in for the Maps SDK's GoogleMap (the real map renders inside the Play services app, which
 * no test host has). This map keeps its camera, markers and polylines and draws them plainly on
 * its MapView: a pale background with a graticule, lines in their colours, markers with their
 * icons. Taps reach the marker and map click listeners; camera moves end in onCameraIdle.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    final View view;
    final MapShapes shapes;
    final UiSettings uiSettings = new UiSettings();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    int mapType = MAP_TYPE_NORMAL;
    OnMapClickListener mapClickListener;
    OnMarkerClickListener markerClickListener;
    OnCameraIdleListener cameraIdleListener;

    GoogleMap(final View view) {
        this.view = view;
        this.shapes = new MapShapes(new Runnable() {
            @Override
            public void run() {
                view.postInvalidate();
            }
        });
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /**
     * No setter takes this listener, the drag listener or the adapter, so info windows and marker
     * drags never happen on this map.
     */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public void clear() {
        shapes.clear();
    }

    public void setMapType(int type) {
        // Every type but NONE draws the same plain background; satellite, terrain and hybrid look
        // no different here.
        mapType = type;
        view.postInvalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        return shapes.addMarker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return shapes.addPolyline(options);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            camera = fit(update.bounds, update.padding);
        } else {
            camera = new CameraPosition(update.target, clampZoom(update.zoom));
        }
        cameraMoved();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        int width = view.getWidth();
        int height = view.getHeight();
        // Because the display size stands in before layout, a bounds update works early here; the
        // real map throws IllegalStateException for it.
        if (width == 0 || height == 0) {
            // not laid out yet: the screen stands for the view
            width = view.getResources().getDisplayMetrics().widthPixels;
            height = view.getResources().getDisplayMetrics().heightPixels;
        }
        return new Projection(camera, width, height, view.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    final CameraPosition fit(LatLngBounds bounds, int padding) {
        Projection projection = getProjection();
        double[] sw = Projection.unit(bounds.southwest);
        double[] ne = Projection.unit(bounds.northeast);
        double spanX = ne[0] - sw[0];
        if (spanX < 0) spanX += 1.0;
        double spanY = sw[1] - ne[1];
        double availableX = Math.max(1, projection.width - 2 * padding);
        double availableY = Math.max(1, projection.height - 2 * padding);
        double world0 = Projection.worldSize(0f, projection.density);
        double zoomX = spanX > 0 ? Math.log(availableX / (spanX * world0)) / Math.log(2) : MAX_ZOOM;
        double zoomY = spanY > 0 ? Math.log(availableY / (spanY * world0)) / Math.log(2) : MAX_ZOOM;
        double centreX = sw[0] + spanX / 2;
        LatLng centre = Projection.fromUnit(centreX - Math.floor(centreX), (sw[1] + ne[1]) / 2);
        return new CameraPosition(centre, clampZoom((float) Math.min(zoomX, zoomY)));
    }

    final void cameraMoved() {
        view.postInvalidate();
        view.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /** Drags the camera by the given pixels, the map following the finger. */
    final void pan(float dx, float dy) {
        Projection projection = getProjection();
        camera = new CameraPosition(projection.fromScreen(projection.width / 2f - dx, projection.height / 2f - dy), camera.zoom);
        view.postInvalidate();
    }

    /** A tap: the topmost marker under it gets the marker listener, else the map listener. */
    final void tap(float x, float y) {
        final Projection projection = getProjection();
        Marker marker = shapes.markerAt(x, y, projector(projection), projection.density);
        if (marker != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                // default behaviour: the camera centres on the marker
                camera = new CameraPosition(marker.getPosition(), camera.zoom);
                cameraMoved();
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreen(x, y));
        }
    }

    static MapShapes.Projector projector(final Projection projection) {
        return new MapShapes.Projector() {
            @Override
            public PointF toScreen(LatLng point) {
                return projection.toScreen(point);
            }
        };
    }

    final void draw(Canvas canvas) {
        Projection projection = getProjection();
        if (mapType != MAP_TYPE_NONE) {
            canvas.drawColor(0xfff2efe9);
            drawGraticule(canvas, projection);
        }
        shapes.draw(canvas, projector(projection), projection.density);
    }

    /** Meridians and parallels at the finest round step that keeps them 64 dp or more apart. */
    final void drawGraticule(Canvas canvas, Projection projection) {
        double[] steps = {30, 10, 5, 1, 0.5, 0.1, 0.05, 0.01, 0.005, 0.001, 0.0005, 0.0001};
        double degreePx = Projection.worldSize(camera.zoom, projection.density) / 360.0;
        double step = steps[0];
        for (double s : steps) {
            if (s * degreePx >= 64 * projection.density) {
                step = s;
            }
        }
        paint.reset();
        paint.setColor(0xffd6d2c8);
        paint.setStrokeWidth(projection.density);
        LatLng northWest = projection.fromScreen(0f, 0f);
        LatLng southEast = projection.fromScreen(projection.width, projection.height);
        double west = Math.floor(northWest.longitude / step) * step;
        double span = southEast.longitude - northWest.longitude;
        if (span <= 0) span += 360.0;
        for (double lng = west; lng <= west + span + step; lng += step) {
            float x = projection.toScreen(new LatLng(0, lng)).x;
            canvas.drawLine(x, 0, x, projection.height, paint);
        }
        for (double lat = Math.floor(southEast.latitude / step) * step; lat <= northWest.latitude + step; lat += step) {
            float y = projection.toScreen(new LatLng(lat, camera.target.longitude)).y;
            canvas.drawLine(0, y, projection.width, y, paint);
        }
    }
}
