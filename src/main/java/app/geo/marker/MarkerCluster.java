/*
 * Holds an ordered list of markers read from the bundle's "list" array, plus a cluster flag, and
 * can be iterated in list order.
 */
package app.geo.marker;

import app.serialization.JsonArray;
import app.serialization.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MarkerCluster implements Iterable<Marker>{

    public final List<Marker> markers;
    public boolean cluster;

    public MarkerCluster(JsonObject bundle) {
        JsonArray list = new JsonArray(bundle.get("list").getAsJsonArray());
        // A missing or JSON-null "cluster" gives false.
        this.cluster = !bundle.isNull(bundle.json.get("cluster")) && bundle.json.get("cluster").getAsBoolean();
        int count = list.size();

        markers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            markers.add(new Marker(list.getObject(i)));
        }
    }

    /**
     * Only "list" is written and the cluster flag is left out, so a cluster rebuilt from this
     * bundle has cluster set to false.
     */
    public JsonObject toBundle() {
        com.google.gson.JsonArray a = new com.google.gson.JsonArray();
        for(Marker marker : markers) {
            a.add(marker.toBundle().json);
        }
        JsonObject obj = new JsonObject();
        obj.json.add("list", a);
        return obj;
    }

    @Override
    public Iterator<Marker> iterator() {
        return markers.iterator();
    }
}
