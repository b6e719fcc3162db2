/*
 * Immutable latitude and longitude pair; KruskalSorter uses it as vertex position.
 */
package app.geo;

public class Coordinate {

    public final double lat;
    public final double lng;

    public Coordinate (double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

}
