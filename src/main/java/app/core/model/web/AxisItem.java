/*
 * Models one selectable option that names a row by a required key and an optional second key, on
 * top of the payload its base class carries. Reading from JSON and writing through toPayload use
 * the same layout: keys nested under "axisRow", payload under "payload".
 */
package app.core.model.web;

import app.serialization.JsonObject;
import app.util.TextUtils2;

public class AxisItem extends PayloadItem {
    public final String primaryKey;
    public final String secondaryKey;

    @Override
    public JsonObject toPayload() {
        // Keys go in a nested "axisRow" object beside the inherited "payload"; key2 is left out
        // when null, which the constructor reads back as null.
        JsonObject newObj = super.toPayload();
        JsonObject jsonObject = new JsonObject();
        jsonObject.putString("key1", this.primaryKey);
        String str = this.secondaryKey;
        if (str != null) {
            jsonObject.putString("key2", str);
        }
        newObj.put("axisRow", jsonObject);
        return newObj;
    }

    @Override
    public boolean equals(Object obj) {
        if (AxisItem.class != obj.getClass()) {
            return false;
        }
        AxisItem axisItem = (AxisItem) obj;
        if (!TextUtils2.equalsNullSafe(this.primaryKey, axisItem.primaryKey) || !TextUtils2.equalsNullSafe(this.secondaryKey, axisItem.secondaryKey)) {
            return false;
        }
        return true;
    }

    public AxisItem(JsonObject jsonObject) {
        super(jsonObject.getObject("payload"));
        JsonObject jsonObject2 = new JsonObject(jsonObject.get("axisRow").getAsJsonObject());
        this.primaryKey = jsonObject2.get("key1").getAsString();
        this.secondaryKey = jsonObject2.getString("key2", (String) null);
    }
}
