package app.location.fragment;

import android.app.ProgressDialog;
import android.location.Location;

import app.contact.activity.BaseToolbarFragment;
import app.location.LocationManager;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

/**
 * A screen that waits for the device's current location: it shows a wait dialog until the
 * location manager delivers a fix (or reports that none is available).
 */
public abstract class LocationFragment extends BaseToolbarFragment implements LocationManager.LocationListener2 {

    public ProgressDialog waitDialog;

    /**
     * Asks for a fresh location; onLocationChanged follows once one arrives.
     */
    public void requestLocation() {
        if (getActivity() != null) {
            waitDialog = ActivityLauncher.createProgressDialog(getActivity(), getString(R.string.str_working));
            waitDialog.show();
        }
        LocationManager manager = SyncService.INSTANCE.locationManager;
        if (!manager.listeners.contains(this)) {
            manager.listeners.add(this);
        }
        manager.refreshLocation();
    }

    public void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        waitDialog = null;
    }

    public abstract void onLocationChanged(Location location);

    @Override
    public void onDestroy() {
        SyncService.INSTANCE.locationManager.listeners.remove(this);
        dismissWaitDialog();
        super.onDestroy();
    }
}
