package com.google.android.gms.location.places.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Places' PlaceEntity, the parcelable Place that a place picker returns in
 * its result intent.
 */
public class PlaceEntity implements Place, Parcelable {
    final String id;
    final CharSequence name;
    final LatLng latLng;

    public PlaceEntity(String id, CharSequence name, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.latLng = latLng;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public CharSequence getName() {
        return name;
    }

    @Override
    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order of fields differs from the real entity's parcel, so only this CREATOR reads
        // it back, field for field in the same order.
        out.writeString(id);
        out.writeString(name == null ? null : name.toString());
        out.writeDouble(latLng.latitude);
        out.writeDouble(latLng.longitude);
    }

    public static final Creator<PlaceEntity> CREATOR = new Creator<PlaceEntity>() {
        @Override
        public PlaceEntity createFromParcel(Parcel in) {
            String id = in.readString();
            String name = in.readString();
            return new PlaceEntity(id, name, new LatLng(in.readDouble(), in.readDouble()));
        }

        @Override
        public PlaceEntity[] newArray(int size) {
            return new PlaceEntity[size];
        }
    };
}
