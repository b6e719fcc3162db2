package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's Dot pattern item: a dot as wide as the stroke.
 */
public final class Dot extends PatternItem {

    public Dot() {
        super(true, 0f);
    }
}
