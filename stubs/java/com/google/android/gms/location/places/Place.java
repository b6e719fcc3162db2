package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Places' Place (play-services-places up to 16, no longer served): a picked
 * place's id, name and position.
 */
public interface Place {
    /**
     * The real Place also gives an address, place types and more.
     */
    String getId();

    CharSequence getName();

    LatLng getLatLng();
}
