package com.google.android.youtube.player.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Stand-in for the YouTube Android Player API's internal helpers the app uses: the package of the
 * YouTube service app and the store URI to fetch it.
 */
public final class YouTubeUtils {
    public static final Uri MARKET_URI = Uri.parse("market://details");

    static final String[] SERVICE_PACKAGES = {
            "com.google.android.youtube", "com.google.android.youtube.tv", "com.google.android.youtube.googletv"};

    /** The first of the YouTube apps that is installed, else the phone app's package. */
    public static String getServicePackageName(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String name : SERVICE_PACKAGES) {
            try {
                pm.getPackageInfo(name, 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // try the next one
            }
        }
        return SERVICE_PACKAGES[0];
    }
}
