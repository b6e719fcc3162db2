/*
 * Holds a titled set of choices, flagged by pickOne, and converts it to and from JSON. The reading
 * constructor picks the concrete item type for each entry in "options", and toPayload writes those
 * fields back. parseOrNull wraps the constructor for callers that want null instead of a parse
 * failure.
 */
package app.core.model.web;

import app.serialization.JsonObject;
import app.ui.platform.AppLogger;
import app.ui.util.ActivityLauncher;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.weltatix.gson.GsonException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class OptionGroup {
    public final String title;
    public final String subTitle;
    public final boolean pickOne;
    public List<PayloadItem> choices;

    public OptionGroup(boolean pickOne, String title) {
        this.pickOne = pickOne;
        this.title = title;
        this.subTitle = null;
        this.choices = Collections.emptyList();
    }

    public JsonObject toPayload() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.json.addProperty("pickOne", Boolean.valueOf(this.pickOne));
        jsonObject.putString("title", this.title);
        jsonObject.putString("subTitle", this.subTitle);
        JsonArray optionsArray = new JsonArray();
        for (PayloadItem payloadItem : this.choices) {
            JsonObject payload = payloadItem.toPayload();
            // A choice whose payload is null is kept as a JSON null, so the array length matches
            // the list.
            optionsArray.add(payload == null ? JsonNull.INSTANCE : payload.json);
        }
        jsonObject.json.add("options", optionsArray);
        return jsonObject;
    }

    public OptionGroup(JsonObject jsonObject) {
        this.pickOne = jsonObject.get("pickOne").getAsBoolean();
        this.title = jsonObject.get("title").getAsString();
        this.subTitle = jsonObject.getString("subTitle", (String) null);
        this.choices = Collections.emptyList();
        app.serialization.JsonArray jsonArray = new app.serialization.JsonArray(jsonObject.get("options").getAsJsonArray());
        int size = jsonArray.size();
        for (int i = 0; i < size; i++) {
            JsonObject b = jsonArray.getObject(i);
            // An entry with a non-null "axisRow" becomes a row-keyed item; every other entry is
            // read as a cluster item.
            PayloadItem clusterItem = !b.isNull("axisRow") ? new AxisItem(b) : new ClusterItem(b);
            // The starting list is the shared immutable empty list, which rejects add, so it is
            // swapped for a LinkedList before the first choice; with no options it stays that
            // empty list.
            if (this.choices.isEmpty()) {
                this.choices = new LinkedList<>();
            }
            this.choices.add(clusterItem);
        }
    }

    /**
     * Returns null for null input, or when the constructor throws GsonException, which is logged
     * with the JSON; other exceptions still propagate.
     */
    public static OptionGroup parseOrNull(JsonObject jsonObject) {
        if (jsonObject != null) {
            try {
                return new OptionGroup(jsonObject);
            } catch (GsonException e) {
                ((AppLogger) ActivityLauncher.jsonLogger).logError(e, "json = " + jsonObject, new Object[0]);
            }
        }
        return null;
    }
}
