/*
 * Models a selectable option identified by a token, with a title, an optional subtitle and
 * description, and the payload from its base class. Unlike the row-keyed option, its fields sit at
 * the top level of the JSON beside "payload", and the reading constructor accepts what toPayload
 * writes.
 */
package app.core.model.web;

import app.serialization.JsonObject;
import app.token.Token;

public class ClusterItem extends PayloadItem {

    public final String desc;
    public final Token id;
    public final String subTitle;
    public final String title;

    public ClusterItem(Token id, String title, JsonObject payload) {
        super(payload);
        this.id = id;
        this.title = title;
        this.subTitle = null;
        this.desc = null;
    }

    @Override
    public JsonObject toPayload() {
        JsonObject newObj = super.toPayload();
        // The id may be null when it was read from text that is not a valid token; it is then written as empty text.
        newObj.putString("id", this.id != null ? this.id.toString() : "");
        newObj.putString("title", this.title);
        String str = this.subTitle;
        if (str != null) {
            newObj.putString("subTitle", str);
        }
        String str2 = this.desc;
        if (str2 != null) {
            newObj.putString("desc", str2);
        }
        return newObj;
    }

    @Override
    public boolean equals(Object obj) {
        if (ClusterItem.class != obj.getClass()) {
            return false;
        }
        // Equality rests on the token alone; titles, description and payload are ignored.
        return this.id.equals(((ClusterItem) obj).id);
    }

    /**
     * Only "id" is required; a missing title reads as empty text, while a missing subtitle or
     * description stays null and toPayload then omits it.
     */
    public ClusterItem(JsonObject jsonObject) {
        super(jsonObject.getObject("payload"));
        this.id = Token.parseTokenOrNull(jsonObject.get("id").getAsString());
        this.title = jsonObject.getString("title", "");
        this.subTitle = jsonObject.getString("subTitle", (String) null);
        this.desc = !jsonObject.isNull("desc") ? jsonObject.get("desc").getAsString() : null;
    }
}
