/*
 * Base for items carrying an optional JSON payload; toPayload returns a new object holding it
 * under "payload", or an empty object when none.
 */
package app.core.model.web;

import app.serialization.JsonObject;

public class PayloadItem {

    public JsonObject payload;

    public PayloadItem(JsonObject payload) {
        this.payload = payload;
    }

    public JsonObject toPayload() {
        JsonObject jsonObject = new JsonObject();
        JsonObject jsonObject2 = this.payload;
        if (jsonObject2 != null) {
            jsonObject.put("payload", jsonObject2);
        }
        return jsonObject;
    }
}
