package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's Gap pattern item: a stretch of the stroke left out.
 */
public final class Gap extends PatternItem {

    public Gap(float length) {
        super(false, Math.max(length, 0f));
    }
}
