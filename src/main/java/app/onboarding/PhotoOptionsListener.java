/*
 * Acts on the item picked in the profile photo dialog that ProfileDetailFragment opens: capture
 * with request 1003, gallery with 1002, or removing the current photo.
 */
package app.onboarding;

import android.content.DialogInterface;

import app.sync.task2.ProfilePhotoUploadTask;
import app.ui.util.ActivityLauncher;

public class PhotoOptionsListener implements DialogInterface.OnClickListener {

    public final ProfileDetailFragment profileFragment;

    public PhotoOptionsListener(ProfileDetailFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // Capture a new picture
                ActivityLauncher.openImageCapture(profileFragment.activity, 1003, null, null);
                break;
            case 1:
                // Choose a picture from gallery
                ActivityLauncher.launchForRequest(profileFragment.activity, 1002);
                break;
            // Removal starts a ProfilePhotoUploadTask with null arguments on the host, then calls
            // showPhoto(null), which switches the dialog back to the without-photo items.
            case 2:
                // Delete existing profile picture
                profileFragment.activity.startBusyTask(new ProfilePhotoUploadTask(profileFragment.activity.getActivityId(), null, null));
                // Show default profile photo
                profileFragment.showPhoto(null);
                break;
        }
    }
}
