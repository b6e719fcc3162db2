package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Fabric's Crashlytics crash reporter (not served by any registry). Nothing is sent
 * anywhere: each call is written to the app's log under the tag "Crashlytics".
 */
public class Crashlytics {
    static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
