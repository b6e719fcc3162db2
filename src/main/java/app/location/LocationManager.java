/*
 * Tracks the device position through the fused location provider and keeps a derived
 * SyncLocationInfo that other code reads for validity checks and geocoding. Fixes arrive from the
 * async last-known-location query through LastLocationListener and from periodic update callbacks
 * into this class. Each fix lands in applyLocation, which stores it and, when the coordinates
 * changed, queues an address lookup whose answer, through LocationUpdateListener, replaces
 * locationInfo. Registered listeners are one-shot: each is cast to LocationFragment, told of the
 * next result or of unavailability, and removed. Static helpers reach the instance through
 * SyncService.INSTANCE.locationManager.
 */
package app.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import app.location.fragment.LocationFragment;
import app.sync.task2.GetAddressFromLatLngTask;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.TextBuilder;
import app.util.Utils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.lorvalix.R;
import com.weltatix.model.poll.SyncLocationInfo;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocationManager extends LocationCallback {
    public static interface LocationListener2 {
    }

    /**
     * getLastLocation does not reuse a cached fix whose accuracy radius is at or above this many
     * meters.
     */
    public static final Double MAX_ACCURACY_METERS = 500.0;
    public FusedLocationProviderClient client;
    public Location lastLocation;
    /**
     * Waiting fragments; each is removed after being notified once.
     */
    public List<LocationListener2> listeners;
    /**
     * Starts empty; applyLocation replaces it with bare coordinates, and the address lookup's
     * result replaces it later.
     */
    public SyncLocationInfo locationInfo;

    {
        this.lastLocation = null;
        this.listeners = new ArrayList<LocationListener2>();
    }

    @SuppressLint({"MissingPermission"})
    public LocationManager() {
        final Context context = SyncService.INSTANCE.context;
        this.locationInfo = new SyncLocationInfo();
        this.client = LocationServices.getFusedLocationProviderClient(context);
        // Tracking starts at construction only while the service is loading; otherwise it waits
        // for a refreshLocation call.
        if (SyncService.isLoading()) {
            this.refreshLocation();
        }
    }

    /**
     * Static entry used by LastLocationListener; the same as calling applyLocation on the
     * instance.
     */
    public static void updateLocation(final LocationManager this_, final Location location) {
        this_.applyLocation(location);
    }

    /**
     * Reads locationInfo right after getLastLocation, so a fix that call fetches asynchronously is
     * not reflected yet. An invalid result shows an error toast and returns false.
     */
    public static boolean hasValidLocation() {
        final LocationManager locationManager = SyncService.INSTANCE.locationManager;
        locationManager.getLastLocation();
        if (!locationManager.locationInfo.isValid()) {
            AndroidUtils.showToast(R.string.str_location_error, new Object[0]);
            return false;
        } else {
            return true;
        }
    }

    public static boolean isLocationEnabled() {
        final Context context = SyncService.INSTANCE.context;
        // From API 19 the location_mode setting decides, with 0 meaning off, and a missing setting
        // counts as disabled. Older versions treat any non-empty allowed-providers list as
        // enabled.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                return Settings.Secure.getInt(context.getContentResolver(), "location_mode") != 0;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
        return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), "location_providers_allowed"));
    }

    public final boolean hasLocationPermission() {
        return ActivityLauncher.checkPermissions(1038);
    }

    public void refreshLocation() {
        if (!this.hasLocationPermission()) {
            return;
        }
        this.requestLocationUpdates();
        // May be null or older than a minute when the provider has not answered yet (see
        // getLastLocation); null skips the update.
        final Location loc = this.getLastLocation();
        // only apply the fix if it differs at four decimal places
        if (loc != null && (this.locationInfo.latitude == null || this.locationInfo.longitude == null || !Utils.equalsSafe(formatCoordinate(this.locationInfo.latitude), formatCoordinate(loc.getLatitude())) || !Utils.equalsSafe(formatCoordinate(this.locationInfo.longitude), formatCoordinate(loc.getLongitude())))) {
            this.applyLocation(loc);
        }
    }

    @SuppressLint({"MissingPermission"})
    public final void requestLocationUpdates() {
        try {
            // Asks for a fix every 10 s, no faster than every 5 s, and only after 20 m of
            // movement, delivered to this object's callbacks on the main thread; errors are only
            // logged.
            final LocationRequest request = new LocationRequest();
            request.setInterval(TimeUnit.SECONDS.toMillis(10L));
            final long millis = TimeUnit.SECONDS.toMillis(5L);
            request.setFastestInterval(millis);
            request.setSmallestDisplacement(20.0f);
            request.setPriority(100);
            this.client.requestLocationUpdates(request, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            AppLogger.logError(e, "requestLocationUpdate");
        } catch (Exception e2) {
            AppLogger.logError(e2, "requestLocationUpdate");
        }
    }

    /**
     * Stops the callbacks registered by requestLocationUpdates; failures are only logged.
     */
    public void removeLocationUpdates() {
        try {
            this.client.removeLocationUpdates(this);
        } catch (SecurityException e) {
            AppLogger.logError(e, "removeLocationUpdate");
        } catch (Exception e2) {
            AppLogger.logError(e2, "removeLocationUpdate");
        }
    }

    @SuppressLint({"MissingPermission"})
    @Override
    public void onLocationAvailability(final LocationAvailability availability) {
        // Diagnostics are logged on every call. When no location is available, each waiting
        // fragment has its wait dialog closed, gets an error toast and is unregistered. The loop
        // runs over a copy, so entries can be removed during it.
        final String message = "Location- " + this.getLastLocation() + "\nHasLocationPermission : " + this.hasLocationPermission() + "\nLocation Enabled : " + isLocationEnabled() + "\nAvailability : " + availability.toString();
        AppLogger.logInfo("%s", message);
        if (!availability.isLocationAvailable()) {
            try {
                for (final LocationListener2 listner : new ArrayList<LocationListener2>(this.listeners)) {
                    final LocationFragment fragment = (LocationFragment) listner;
                    fragment.dismissWaitDialog();
                    AndroidUtils.showToast(R.string.str_location_error, new Object[0]);
                    SyncService.INSTANCE.locationManager.listeners.remove(fragment);
                }
            } catch (Exception ex) {
                AppLogger.logErrorWithMessage("Flush Crashlytics", "onLocationResult", ex);
            }
        }
    }

    @Override
    public void onLocationResult(final LocationResult locationResult) {
        final Location location = locationResult.getLastLocation();
        this.applyLocation(location);
        if (location != null) {
            try {
                for (final LocationListener2 listner : new ArrayList<LocationListener2>(this.listeners)) {
                    final LocationFragment fragment = (LocationFragment) listner;
                    fragment.dismissWaitDialog();
                    fragment.onLocationChanged(location);
                    SyncService.INSTANCE.locationManager.listeners.remove(fragment);
                }
            } catch (Exception ex) {
                AppLogger.logErrorWithMessage("Flush Crashlytics", "onLocationResult", ex);
            }
        }
    }

    public final void applyLocation(final Location location) {
        // lastLocation always takes the new value, even when locationInfo is kept below.
        this.lastLocation = location;
        if (location != null) {
            final double lat = location.getLatitude();
            final double lon = location.getLongitude();
            // A fix that isLocationChanged does not count as different returns early, so no second
            // address lookup is queued for the same place.
            if (!this.locationInfo.isLocationChanged(lat, lon)) {
                return;
            }
            this.locationInfo = new SyncLocationInfo(lat, lon);
            // The bare-coordinate info stays visible until the queued lookup calls back through
            // LocationUpdateListener and swaps in its result.
            SyncService.INSTANCE.downloadQueue.enqueue(new GetAddressFromLatLngTask(location.getLatitude(), location.getLongitude(), new LocationUpdateListener(this), false));
        } else {
            this.locationInfo = new SyncLocationInfo();
        }
    }

    public Location getLastLocation() {
        // a fix younger than a minute and accurate enough is reused as is
        if (this.lastLocation != null) {
            final long locationTime = this.lastLocation.getTime();
            // A fix 30 s old with 20 m accuracy is returned directly; one 2 minutes old, or with
            // 600 m accuracy, triggers a new query.
            if (System.currentTimeMillis() - locationTime < TimeUnit.MINUTES.toMillis(1L) && this.lastLocation.getAccuracy() < LocationManager.MAX_ACCURACY_METERS) {
                return this.lastLocation;
            }
        }
        // The query completes later through LastLocationListener, so this call returns the
        // previous fix, possibly null, and callers see the new one only afterwards.
        if (this.hasLocationPermission()) {
            try {
                this.client.getLastLocation().addOnCompleteListener(new LastLocationListener(this));
            } catch (SecurityException e) {
                AppLogger.logError(e, "callLastLocation");
            } catch (Exception e2) {
                AppLogger.logError(e2, "callLastLocation");
            }
            this.requestLocationUpdates();
        }
        return this.lastLocation;
    }

    /**
     * Rounds to at most four decimals and drops trailing zeros: 12.345678 gives "12.3457" and 10.0
     * gives "10". The decimal separator follows the default locale.
     */
    public static String formatCoordinate(final double number) {
        final DecimalFormat df = new DecimalFormat("#.####");
        return df.format(number);
    }

    /**
     * Returns true only when permission is granted and location is switched on. If location is
     * off, a dialog offers to open the system settings, and false is returned without waiting for
     * the user.
     */
    public static boolean checkLocationSettings(final Activity activity) {
        if (!ActivityLauncher.ensureGranted(activity, 1038)) {
            return false;
        }
        if (!isLocationEnabled()) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            final String message = activity.getString(R.string.str_location_prompt);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton("OK", new LocationSettingsClickListener(activity));
            alertDialogBuilder.setNegativeButton("Cancel", new CancelClickListener());
            alertDialogBuilder.create().show();
            return false;
        }
        return true;
    }

    /**
     * Runs a GeocodeTask on the address text, then ReverseGeocodeTask. The follow-up holds the
     * task weakly, so nothing is shown if the task has been collected by then.
     */
    public static void reverseGeocode(final String address, final GeocodeTask.GeocodeCallback callback) {
        final GeocodeTask task = new GeocodeTask(address, callback);
        final WeakReference<GeocodeTask> ref = new WeakReference<GeocodeTask>(task);
        SyncService.postWithCallback("ReverseGeoCode", task, new ReverseGeocodeTask(ref));
    }

    /**
     * Writes a label and the current locationInfo as one line for diagnostics.
     */
    public void dump(final TextBuilder out) {
        out.appendEscaped("LocationCentral");
        out.builder.append(this.locationInfo.toString());
        out.builder.append("\n");
    }
}
