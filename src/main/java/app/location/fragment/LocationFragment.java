/*
 * Base for screens that wait for one location fix: subclasses implement onLocationChanged and
 * close the progress dialog through dismissWaitDialog.
 */
package app.location.fragment;

import android.app.ProgressDialog;
import android.location.Location;

import app.contact.activity.BaseToolbarFragment;
import app.location.LocationManager;

/**
 * A screen that waits for the device's current location: the location manager closes its wait
 * dialog when it delivers a fix (or reports that none is available).
 */
public abstract class LocationFragment extends BaseToolbarFragment implements LocationManager.LocationListener2 {

    public ProgressDialog waitDialog;

    public void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so a second call does
        // nothing.
        waitDialog = null;
    }

    public abstract void onLocationChanged(Location location);
}
