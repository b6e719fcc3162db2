package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play services' fused location provider, which needs the Play services app. Fixes
 * come from the Android framework's LocationManager: GPS and network for high accuracy, network
 * for balanced or low power, the passive provider for no power. The tasks it answers are real
 * Play services tasks (play-services-tasks).
 */
public class FusedLocationProviderClient {
    final LocationManager manager;
    final Map<LocationCallback, LocationListener> listeners = new HashMap<LocationCallback, LocationListener>();
    /** The availability each callback was last told; it hears again only of a change. */
    final Map<LocationCallback, Boolean> reported = new HashMap<LocationCallback, Boolean>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the enabled providers; null when none has one. */
    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Registers callback with each provider that serves the request's priority. Fixes closer
     * together than the fastest interval are dropped; a provider switched on or off reports the
     * new availability (a callback hears of availability when it registers and when it changes, as
     * Play services tells it).
     */
    public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        removeListener(callback);
        final List<String> providers = providersFor(request.priority);
        LocationListener listener = new LocationListener() {
            long lastDelivery = -1L;

            @Override
            public void onLocationChanged(Location location) {
                long now = SystemClock.elapsedRealtime();
                if (lastDelivery >= 0L && now - lastDelivery < request.fastestInterval) {
                    return;
                }
                lastDelivery = now;
                // Each result holds exactly one fix; the real client may batch several fixes into
                // one result.
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String provider) {
                report(callback, anyEnabled(providers));
            }

            @Override
            public void onProviderDisabled(String provider) {
                report(callback, anyEnabled(providers));
            }
        };
        try {
            for (String provider : providers) {
                // A null looper means the main looper here, whereas the real client calls back on
                // the calling thread's looper.
                manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, listener,
                        looper != null ? looper : Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            manager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        listeners.put(callback, listener);
        report(callback, anyEnabled(providers));
        return Tasks.forResult(null);
    }

    /** Tells the callback the availability when it first registers and when it changes. */
    final void report(LocationCallback callback, boolean available) {
        if (Boolean.valueOf(available).equals(reported.put(callback, available))) {
            return;
        }
        callback.onLocationAvailability(new LocationAvailability(available));
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeListener(callback);
        reported.remove(callback);
        return Tasks.forResult(null);
    }

    final void removeListener(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
    }

    final List<String> providersFor(int priority) {
        List<String> wanted = new ArrayList<String>();
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            wanted.add(LocationManager.GPS_PROVIDER);
            wanted.add(LocationManager.NETWORK_PROVIDER);
        } else if (priority == LocationRequest.PRIORITY_NO_POWER) {
            wanted.add(LocationManager.PASSIVE_PROVIDER);
        } else {
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        wanted.retainAll(manager.getAllProviders());
        return wanted;
    }

    final boolean anyEnabled(List<String> providers) {
        for (String provider : providers) {
            if (manager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }
}
