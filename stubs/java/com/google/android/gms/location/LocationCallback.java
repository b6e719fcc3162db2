package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationCallback: receives fixes and availability changes from
 * FusedLocationProviderClient.requestLocationUpdates.
 */
public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
