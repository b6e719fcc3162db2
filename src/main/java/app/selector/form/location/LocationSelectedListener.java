/*
 * Callback for address lookups. When GetAddressFromLatLngTask delivers a resolved
 * SyncLocationInfo, it broadcasts that info through the service's load tracker together with the
 * CellPath that requested it.
 */
package app.selector.form.location;

import app.form.state.CellPath;
import app.sync.task2.GetAddressFromLatLngTask;
import app.sync2.SyncService;

import com.weltatix.model.poll.SyncLocationInfo;

public final class LocationSelectedListener implements GetAddressFromLatLngTask.AddressCallback {
    public final CellPath listener;

    public LocationSelectedListener(CellPath listener) {
        this.listener = listener;
    }

    @Override
    public void onAddress(SyncLocationInfo locationInfo) {
        SyncService.INSTANCE.loadTracker.broadcastLocationInfoUpdate(locationInfo, this.listener);
    }
}
