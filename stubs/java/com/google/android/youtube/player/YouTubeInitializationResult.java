package com.google.android.youtube.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Stand-in for the YouTube Android Player API's initialization result: the reasons the app
 * tells apart, and the dialog listener that opens the store or settings screen to recover.
 */
public enum YouTubeInitializationResult {
    /**
     * Only three of the API's results exist here, so there is no SUCCESS and no error for the
     * network, the developer key or the client library.
     */
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED;

    /** The three reasons above are the ones the user can fix (install, update, enable). */
    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED || this == SERVICE_DISABLED;
    }

    /** Starts the recovery intent for a result when the dialog's button is pressed. */
    public static final class RecoveryDialogListener implements DialogInterface.OnClickListener {
        private final Activity activity;
        private final Intent intent;
        private final int requestCode;

        public RecoveryDialogListener(Activity activity, Intent intent, int requestCode) {
            this.activity = activity;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                // Neither the store nor the settings screen is there to recover with.
            }
            dialog.dismiss();
        }
    }
}
