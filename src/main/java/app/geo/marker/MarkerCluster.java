package app.geo.marker;

import c.d.c.n;
import app.serialization.JsonArray;
import app.serialization.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MarkerCluster implements Iterable<Marker>{

    public final List<Marker> markers;
    public boolean cluster;

    public MarkerCluster(JsonObject bundle) {
        JsonArray list = new JsonArray(bundle.a("list").h());
        // Defaults to false when "cluster" is absent or null.
        this.cluster = !bundle.a(bundle.a.a("cluster")) && bundle.a.a("cluster").c();
        int count = list.a();

        markers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            markers.add(new Marker(list.b(i)));
        }
    }

    /**
     * Only "list" is written; the cluster flag is not, so a round-trip resets it to false.
     */
    public JsonObject toBundle() {
        n a = new n();
        for(Marker marker : markers) {
            a.a(marker.toBundle().a);
        }
        JsonObject obj = new JsonObject();
        obj.a.a("list", a);
        return obj;
    }

    @Override
    public Iterator<Marker> iterator() {
        return markers.iterator();
    }
}
