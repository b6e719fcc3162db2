package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's player: only the provider and the
 * initialization listener that the app uses.
 */
public interface YouTubePlayer {

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        /**
         * The player handed over here has no playback methods, unlike the API's player with
         * loadVideo, play and pause.
         */
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
