/*
 * Turns a free-text place query into coordinates on a worker thread and stores the first match in
 * latLng for whatever runs after it. latLng stays null when nothing matches or the lookup throws.
 */
package app.location;

import android.location.Address;
import android.location.Geocoder;

import app.sync2.SyncService;

import com.google.android.gms.maps.model.LatLng;
import com.weltatix.model.poll.SyncLocationInfo;

import java.util.List;

public class GeocodeTask implements Runnable {
    public static interface GeocodeCallback {
    }

    /**
     * Result of run; ReverseGeocodeTask reads it after the task has finished.
     */
    public LatLng latLng;
    public final String query;
    public final GeocodeCallback callback;

    {
        this.latLng = null;
    }

    public GeocodeTask(final String query, final GeocodeCallback callback) {
        this.query = query;
        this.callback = callback;
    }

    @Override
    public void run() {
        final Geocoder geocoder = new Geocoder(SyncService.INSTANCE.context);
        try {
            String query = this.query;
            final LocationManager manager = SyncService.INSTANCE.locationManager;
            // Called for its side effect of possibly starting a fresh fix; the text below uses
            // whatever locationInfo holds at this moment.
            manager.getLastLocation();
            final SyncLocationInfo info = manager.locationInfo;
            // narrow the search with the area, city and state of the current location
            final String searchText = ((info != null) ? (query + ","
                            + info.area + "," + info.city + ","
                            + info.state) : query);
            // Asks for up to five matches and keeps only the first. For example, "Main St" with
            // area A, city C and state S is sent as "Main St,A,C,S".
            final List<Address> addressList = geocoder.getFromLocationName(searchText, 5);
            if (addressList != null && !addressList.isEmpty()) {
                final Address address = addressList.get(0);
                latLng = new LatLng(address.getLatitude(), address.getLongitude());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
