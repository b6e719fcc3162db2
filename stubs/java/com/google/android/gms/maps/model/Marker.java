package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's Marker: a marker placed on a map by the maps stand-in. Changes
 * redraw the map.
 */
public final class Marker {
    final MapShapes shapes;
    LatLng position;
    BitmapDescriptor icon;
    final float anchorU;
    final float anchorV;
    final String title;
    final String snippet;
    Object tag;

    Marker(MapShapes shapes, MarkerOptions options) {
        this.shapes = shapes;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
        shapes.changed();
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
        shapes.changed();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        shapes.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + "}";
    }
}
