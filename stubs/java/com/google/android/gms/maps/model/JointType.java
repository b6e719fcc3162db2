package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's JointType: how polyline segments meet.
 */
public final class JointType {
    public static final int DEFAULT = 0;
    public static final int BEVEL = 1;
    public static final int ROUND = 2;
}
