package app.geo.route;

import c.d.c.n;
import app.serialization.JsonArray;
import app.serialization.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class RouteMap {
    public Map<String, Route> routes;
    public final Sorter sorter;

    /**
     * LinkedHashMap keeps the list order. A repeated key keeps its first position but the later
     * route replaces the earlier one.
     */
    public RouteMap(JsonObject bundle) {
        JsonArray A = new JsonArray(bundle.a("list").h());
        int len = A.a();
        routes = new LinkedHashMap<>(len);
        for(int i=0; i < len; i++) {
            JsonObject obj = A.b(i);
            String key = obj.a("key").l();
            Route route = new Route(obj);
            routes.put(key, route);
        }
        String fn = bundle.a("sorter", (String) null);
        // Any name other than "Krushkal", or none at all, gives a null sorter.
        sorter = (fn != null && fn.equals("Krushkal")) ? new KruskalSorter() : null;
    }

    public JsonObject toBundle() {
        n A = new n();
        for(Map.Entry<String, Route> entry : routes.entrySet()) {
            JsonObject j_bundle = entry.getValue().toBundle();
            // Each entry's key is stored inside its own route object rather than as a separate map
            // level.
            j_bundle.b("key", entry.getKey());
            A.a(j_bundle.a);
        }
        JsonObject obj = new JsonObject();
        obj.a.a("list", A);
        if(sorter != null) {
            // The cast holds because the constructor only ever assigns a KruskalSorter or null.
            KruskalSorter a = ((KruskalSorter) sorter);
            obj.b("sorter", a.getName());
        }
        return obj;
    }
}
