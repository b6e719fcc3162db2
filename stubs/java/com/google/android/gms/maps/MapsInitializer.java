package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Maps SDK's MapsInitializer. The stand-in map needs no Play services code to be
 * loaded, so it is always ready: the answer is 0 (ConnectionResult.SUCCESS).
 */
public final class MapsInitializer {

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
