/*
 * Builds a watch link from the first id in the list and hands it to any app that views such links.
 * It then always calls finish, so no screen of its own ever stays up.
 */
package com.lorvalix.view.base.youtube;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * Plays the videos given in "YoutubeVideoIds". No YouTube player library is part of the app, so
 * the first video is handed to whatever app views YouTube links, and this screen closes.
 */
public class QuickYoutubeViewer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> ids = getIntent().getStringArrayListExtra("YoutubeVideoIds");
        // An absent or empty list opens nothing. Only the first id is used and the others are
        // ignored.
        if (ids != null && !ids.isEmpty()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + ids.get(0))));
            } catch (ActivityNotFoundException e) {
                // Nothing on the device views the link; the screen just closes.
            }
        }
        finish();
    }
}
