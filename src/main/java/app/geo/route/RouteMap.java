/*
 * Keeps named routes in insertion order and an optional sorter, and converts both to and from a
 * bundle. Each element of "list" holds a route's own fields together with its "key".
 */
package app.geo.route;

import app.serialization.JsonArray;
import app.serialization.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class RouteMap {
    public Map<String, Route> routes;
    public final Sorter sorter;

    public RouteMap(JsonObject bundle) {
        JsonArray A = new JsonArray(bundle.get("list").getAsJsonArray());
        int len = A.size();
        routes = new LinkedHashMap<>(len);
        for(int i=0; i < len; i++) {
            JsonObject obj = A.getObject(i);
            // The same object supplies both the key and the route fields. A repeated key replaces
            // the earlier route but keeps its original position.
            String key = obj.get("key").getAsString();
            Route route = new Route(obj);
            routes.put(key, route);
        }
        String fn = bundle.getString("sorter", (String) null);
        // Only the name "Krushkal" restores a sorter; any other value, or none, leaves it null.
        sorter = (fn != null && fn.equals("Krushkal")) ? new KruskalSorter() : null;
    }

    public JsonObject toBundle() {
        com.google.gson.JsonArray A = new com.google.gson.JsonArray();
        for(Map.Entry<String, Route> entry : routes.entrySet()) {
            JsonObject j_bundle = entry.getValue().toBundle();
            j_bundle.putString("key", entry.getKey());
            A.add(j_bundle.json);
        }
        JsonObject obj = new JsonObject();
        obj.json.add("list", A);
        if(sorter != null) {
            // The constructor can only assign a KruskalSorter or null, so this cast holds.
            KruskalSorter a = ((KruskalSorter) sorter);
            obj.putString("sorter", a.getName());
        }
        return obj;
    }
}
