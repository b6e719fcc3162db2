package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's CameraPosition: the point at the view's centre and the zoom level
 * (level z shows the world 256 * 2^z dp wide).
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * A null target is kept here, whereas the Maps SDK's constructor also takes tilt and bearing
     * and throws on a null target.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
