package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Play services' LocationServices entry point (the fused provider needs the Play
 * services app). The client it gives reads the Android framework's LocationManager.
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
