/*
 * Opens the camera capture flow from the profile screen's host activity with request code 1003,
 * the same request PhotoOptionsListener sends for its first item.
 */
package app.onboarding;

import android.view.View;

import app.contact.activity.ThrottledClickListener;
import app.ui.util.ActivityLauncher;

public class CameraClickListener extends ThrottledClickListener {
    public final ProfileDetailFragment fragment;

    public CameraClickListener(ProfileDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClicked(View view) {
        ActivityLauncher.openImageCapture(fragment.activity, 1003, null, null);
    }
}
