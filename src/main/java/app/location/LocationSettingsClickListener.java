/*
 * OK-button handler for the location prompt: opens the system location source settings screen from
 * the held activity, then dismisses the dialog.
 */
package app.location;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

public final class LocationSettingsClickListener implements  DialogInterface.OnClickListener {
    public final Activity activity;

    public LocationSettingsClickListener(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        this.activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
        dialog.dismiss();
    }
}
