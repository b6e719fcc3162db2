/*
 * Menu category node built from one JSON object, with absent or null fields mapped to defaults.
 * Its own children are parsed into Category objects through the base constructor. toJson writes
 * the node back out, leaving out the optional text fields when they are null and the children
 * array when there are none.
 */
package app.menu;

import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.util.SortedStringSet;
import app.util.Utils;

import java.util.Arrays;

public class Category extends CatalogNode {
  public final String catId;
  public final String subTitle;
  public final String desc;
  public final String image;

  public Category(JsonObject json) {
    // Defaults: span 3, font an empty set, shape, categorySort and settings null. For search,
    // settings absent with search absent gives true, and settings absent with search false gives
    // false. Any settings array makes it false.
    super(
      readTitle(json),
      json.isNullValue(json.json.get("children")) ? null : new JsonArray(json.get("children").getAsJsonArray()),
      json.isNullValue(json.json.get("span")) ? 3 : json.get("span").getAsInt(),
      json.optBoolean("rectangle"),
      json.isNullValue(json.json.get("shape")) ? null : json.get("shape").getAsString(),
      json.isNullValue(json.json.get("categorySort")) ? null : json.get("categorySort").getAsString(),
      // the legacy "search" flag only counts when no settings are present
      json.isNullValue(json.json.get("settings")) && (json.isNullValue(json.json.get("search")) || json.get("search").getAsBoolean()),
      json.isNullValue(json.json.get("font")) ? new SortedStringSet() : SortedStringSet.fromList(new JsonArray(json.get("font").getAsJsonArray())),
      json.isNullValue(json.json.get("settings")) ? null : SortedStringSet.fromList(new JsonArray(json.get("settings").getAsJsonArray()))
    );
    // catId is read with no null check, unlike the optional text fields below it.
    this.catId = json.get("catId").getAsString();
    this.subTitle = json.isNullValue(json.json.get("subTitle")) ? null : json.get("subTitle").getAsString();
    this.desc = json.isNullValue(json.json.get("desc")) ? null : json.get("desc").getAsString();
    this.image = json.isNullValue(json.json.get("image")) ? null : json.get("image").getAsString();
  }


  public boolean equals(Object obj) {
    Category p2 = (Category)obj;
    // Base fields are compared first, then the category's own identifier and text fields.
    return p2 != null && super.equals(obj) &&
      Utils.equalsSafe(this.catId, p2.catId) &&
      Utils.equalsSafe(this.subTitle, p2.subTitle) &&
      Utils.equalsSafe(this.desc, p2.desc) &&
      Utils.equalsSafe(this.image, p2.image);
  }

  @Override
  public int hashCode() {
    // Folds the base hash together with the fields this class adds, matching what equals compares.
    return Arrays.hashCode(new Object[]{super.hashCode(), catId, subTitle, desc, image});
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    json.putString("catId", this.catId);
    json.putString("title", this.title);
    com.google.gson.JsonObject raw = json.json;
    // span and rectangle go through the underlying Gson object so they are stored as a number and
    // a boolean rather than as strings.
    raw.addProperty("span", Integer.valueOf(this.span));
    json.json.addProperty("rectangle", Boolean.valueOf(this.rectangle));
    json.putString("shape", this.shape);
    json.putString("categorySort", this.categorySort);
    // font and settings are written as lists, or as null when unset.
    json.put("font", this.font != null ? this.font.toList() : null);
    json.put("settings", this.settings != null ? this.settings.toList() : null);
    if (this.subTitle != null) {
      json.putString("subTitle", this.subTitle);
    }
    if (this.desc != null) {
      json.putString("desc", this.desc);
    }
    if (this.image != null) {
      json.putString("image", this.image);
    }
    // Children are written only when there is at least one. A childless category therefore has no
    // "children" key, which the constructor reads back as null.
    if (this.size() > 0) {
      json.put("children", childrenToJson());
    }
    return json;
  }
}
