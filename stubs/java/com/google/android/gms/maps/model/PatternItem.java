package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's PatternItem: one piece of a stroke pattern, a length in pixels
 * drawn (dot) or skipped (gap).
 */
public class PatternItem {
    final boolean drawn;
    final float length;

    PatternItem(boolean drawn, float length) {
        this.drawn = drawn;
        this.length = length;
    }
}
