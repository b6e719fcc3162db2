package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationAvailability: whether any location provider that serves the
 * request is switched on.
 */
public class LocationAvailability {
    final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }

    @Override
    public String toString() {
        return "LocationAvailability[isLocationAvailable: " + available + "]";
    }
}
