package app.menu;

import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.util.SortedStringSet;
import app.util.Utils;
import c.d.c.s;

import java.util.Arrays;

public class Category extends CatalogNode {
  public final String catId;
  public final String subTitle;
  public final String desc;
  public final String image;

  public Category(JsonObject json) {
    super(
      readTitle(json),
      json.isNullValue(json.raw.a("children")) ? null : new JsonArray(json.get("children").h()),
      json.isNullValue(json.raw.a("span")) ? 3 : json.get("span").g(),
      json.optBoolean("rectangle"),
      json.isNullValue(json.raw.a("shape")) ? null : json.get("shape").l(),
      json.isNullValue(json.raw.a("categorySort")) ? null : json.get("categorySort").l(),
      // the legacy "search" flag only counts when no settings are present
      json.isNullValue(json.raw.a("settings")) && (json.isNullValue(json.raw.a("search")) || json.get("search").c()),
      json.isNullValue(json.raw.a("font")) ? new SortedStringSet() : SortedStringSet.fromList(new JsonArray(json.get("font").h())),
      json.isNullValue(json.raw.a("settings")) ? null : SortedStringSet.fromList(new JsonArray(json.get("settings").h()))
    );
    // catId is read without a null check, unlike the optional text fields below.
    this.catId = json.get("catId").l();
    this.subTitle = json.isNullValue(json.raw.a("subTitle")) ? null : json.get("subTitle").l();
    this.desc = json.isNullValue(json.raw.a("desc")) ? null : json.get("desc").l();
    this.image = json.isNullValue(json.raw.a("image")) ? null : json.get("image").l();
  }


  public boolean equals(Object obj) {
    // The cast throws for non-Category arguments; super.equals already compares titles, children
    // and layout fields.
    Category p2 = (Category)obj;
    return p2 != null && super.equals(obj) &&
      Utils.equalsSafe(this.catId, p2.catId) &&
      Utils.equalsSafe(this.subTitle, p2.subTitle) &&
      Utils.equalsSafe(this.desc, p2.desc) &&
      Utils.equalsSafe(this.image, p2.image);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[]{super.hashCode(), catId, subTitle, desc, image});
  }

  /**
   * Optional text fields and children are written only when present, so a round trip through the
   * constructor reproduces the null defaults.
   */
  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    json.putString("catId", this.catId);
    json.putString("title", this.title);
    s raw = json.raw;
    raw.a("span", raw.a(Integer.valueOf(this.span)));
    json.raw.a("rectangle", Boolean.valueOf(this.rectangle));
    json.putString("shape", this.shape);
    json.putString("categorySort", this.categorySort);
    json.putArray("font", this.font != null ? this.font.toList() : null);
    json.putArray("settings", this.settings != null ? this.settings.toList() : null);
    if (this.subTitle != null) {
      json.putString("subTitle", this.subTitle);
    }
    if (this.desc != null) {
      json.putString("desc", this.desc);
    }
    if (this.image != null) {
      json.putString("image", this.image);
    }
    if (this.size() > 0) {
      json.putArray("children", childrenToJson());
    }
    return json;
  }
}
