package host;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The device's location part for the host runner (not part of the app): the fix its GPS reports,
 * and its geocoder backend. The backend is a plain stand-in with no map data: the address it gives
 * for a point names the point and says it is a stand-in.
 */
public final class HostLocation {

    /** The device's geocoder: one stand-in address for any point on earth. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Android's Geocoder throws IllegalArgumentException for a latitude outside -90..90 or
            // a longitude outside -180..180; this one answers any value.
            Address address = new Address(Locale.getDefault());
            String point = String.format(Locale.ROOT, "%.4f, %.4f", latitude, longitude);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setAddressLine(0, "Stand-in address at " + point);
            address.setLocality("At " + point);
            address.setSubAdminArea("Stand-in city");
            address.setAdminArea("Stand-in state");
            address.setCountryName("Stand-in country");
            address.setPostalCode("00000");
            return maxResults < 1 ? Collections.<Address>emptyList() : Collections.singletonList(address);
        }
    }

    /** Location on, and the GPS reports a fix at the point (accurate to 5 m, taken now). */
    public static void report(Context context, double latitude, double longitude) {
        ShadowLocationManager shadow = Shadow.extract(context.getSystemService(Context.LOCATION_SERVICE));
        shadow.setLocationEnabled(true);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadow.simulateLocation(fix);
    }

    private HostLocation() {
    }
}
