package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps SDK's Polyline: a line drawn on a map by the maps stand-in, fixed as its
 * options were when it was added.
 */
public final class Polyline {
    final List<LatLng> points;
    final float width;
    final int color;
    final int jointType;
    final List<PatternItem> pattern;

    Polyline(PolylineOptions options) {
        this.points = new ArrayList<LatLng>(options.points);
        this.width = options.width;
        this.color = options.color;
        this.jointType = options.jointType;
        this.pattern = options.pattern;
    }
}
