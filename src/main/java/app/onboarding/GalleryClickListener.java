/*
 * Opens the gallery picker from the profile screen's host activity with request code 1002, which
 * matches PhotoOptionsListener's second item.
 */
package app.onboarding;

import android.view.View;

import app.contact.activity.ThrottledClickListener;
import app.ui.util.ActivityLauncher;

public class GalleryClickListener extends ThrottledClickListener {
    public final ProfileDetailFragment fragment;

    public GalleryClickListener(ProfileDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClicked(View view) {
        ActivityLauncher.launchForRequest(fragment.activity, 1002);
    }
}
