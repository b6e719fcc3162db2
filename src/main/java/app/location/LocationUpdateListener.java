/*
 * Receives the address lookup queued by LocationManager.applyLocation and stores its result as the
 * manager's locationInfo, replacing the bare-coordinate info.
 */
package app.location;

import app.sync.task2.GetAddressFromLatLngTask;

import com.weltatix.model.poll.SyncLocationInfo;

public class LocationUpdateListener implements GetAddressFromLatLngTask.AddressCallback {
    public final LocationManager manager;

    public LocationUpdateListener(final LocationManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAddress(final SyncLocationInfo info) {
        this.manager.locationInfo = info;
    }
}
