package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android Player API's base activity (the player API is served by no
 * registry). A plain activity that hosts YouTubePlayerView.
 */
public class YouTubeBaseActivity extends Activity {
}
