package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for the Maps SDK's Projection: Web Mercator, the world 256 * 2^zoom dp wide, the
 * camera target at the centre of the view.
 */
public final class Projection {
    static final double MAX_LATITUDE = 85.05112878;

    final CameraPosition camera;
    final int width;
    final int height;
    final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreen(0f, 0f);
        LatLng southEast = fromScreen(width, height);
        double west = northWest.longitude;
        double east = southEast.longitude;
        if (width >= worldSize(camera.zoom, density)) {
            west = -180.0;
            east = 179.999999;
        }
        // Only latLngBounds is set here, whereas the Maps SDK's VisibleRegion also carries the
        // four corner points nearLeft, nearRight, farLeft and farRight.
        return new VisibleRegion(new LatLngBounds(new LatLng(southEast.latitude, west), new LatLng(northWest.latitude, east)));
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** x and y of a point on a world 1 wide and 1 high. */
    static double[] unit(LatLng point) {
        double x = (point.longitude + 180.0) / 360.0;
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, point.latitude))));
        double y = 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
        return new double[]{x, y};
    }

    static LatLng fromUnit(double x, double y) {
        double lng = x * 360.0 - 180.0;
        double lat = 90.0 - Math.toDegrees(2.0 * Math.atan(Math.exp((y - 0.5) * 2.0 * Math.PI)));
        return new LatLng(lat, lng);
    }

    PointF toScreen(LatLng point) {
        double world = worldSize(camera.zoom, density);
        double[] p = unit(point);
        double[] c = unit(camera.target);
        double dx = (p[0] - c[0]) * world;
        // the copy of the point nearest the centre, as the world repeats east and west
        if (dx > world / 2) dx -= world;
        if (dx < -world / 2) dx += world;
        // Bearing and tilt play no part, since this CameraPosition has neither, whereas the Maps
        // SDK's projection takes both into account.
        return new PointF((float) (width / 2.0 + dx), (float) (height / 2.0 + (p[1] - c[1]) * world));
    }

    LatLng fromScreen(float x, float y) {
        double world = worldSize(camera.zoom, density);
        double[] c = unit(camera.target);
        double ux = c[0] + (x - width / 2.0) / world;
        double uy = c[1] + (y - height / 2.0) / world;
        return fromUnit(ux - Math.floor(ux), Math.max(0.0, Math.min(1.0, uy)));
    }
}
