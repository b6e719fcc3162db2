package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.youtube.player.internal.YouTubeUtils;

/**
 * Stand-in for the YouTube Android Player API's player view: a plain, empty view. The real view
 * plays through the YouTube app; initialize() checks for that app the same way and reports it
 * missing when it is not installed. With the app present the listener gets a player that plays
 * nothing.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final Context context = getContext();
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only whether the app is installed is checked, so
                    // SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_DISABLED never come from here,
                    // and the developer key is not checked at all.
                    context.getPackageManager().getPackageInfo(YouTubeUtils.getServicePackageName(context), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.SERVICE_MISSING);
                    return;
                }
                listener.onInitializationSuccess(YouTubePlayerView.this, new YouTubePlayer() {
                }, false);
            }
        });
    }
}
