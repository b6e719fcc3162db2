/*
 * Display and cart options for a menu's leaf items. They are read from and written to the same
 * flat JSON object as the owning Product, under keys prefixed with "leaf". Reading fills a default
 * for each absent or null key, and writing puts every value back under those same keys.
 */
package app.menu;

import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.util.SortedStringSet;
import app.util.Utils;

import java.io.Serializable;

public class LeafOptions implements Serializable {
  public final int leafSpan;
  public final String leafShape;
  public final String leafSortOrder;
  public final String leafCart;
  public final SortedStringSet leafFont;
  public final boolean leafOpenDetail;
  public final boolean leafHideSoldOut;

  public LeafOptions(int leafSpan, String leafShape, String leafSortOrder, String leafCart, SortedStringSet leafFont, boolean leafOpenDetail, boolean leafHideSoldOut) {
    this.leafSpan = leafSpan;
    this.leafShape = leafShape;
    this.leafSortOrder = leafSortOrder;
    this.leafCart = leafCart;
    this.leafFont = leafFont;
    this.leafOpenDetail = leafOpenDetail;
    this.leafHideSoldOut = leafHideSoldOut;
  }

  public void writeTo(JsonObject json) {
    com.google.gson.JsonObject raw = json.json;
    // leafSpan and the two flags go through the raw Gson object so they keep their number and
    // boolean types.
    raw.addProperty("leafSpan", Integer.valueOf(this.leafSpan));
    json.putString("leafShape", this.leafShape);
    json.putString("leafSortOrder", leafSortOrder);
    json.putString("leafCart", leafCart);
    json.put("leafFont", leafFont != null ? leafFont.toList() : null);
    json.json.addProperty("leafOpenDetail", Boolean.valueOf(leafOpenDetail));
    json.json.addProperty("leafHideSoldOut", Boolean.valueOf(leafHideSoldOut));
  }
  @Override
  public int hashCode() {
    // Covers all seven fields. Equality is compared field by field in Product.equals, since this
    // class defines no equals.
    return Utils.hashAll(leafSpan, leafShape, leafSortOrder, leafCart, leafFont, leafOpenDetail, leafHideSoldOut);
  }

  /**
   * Defaults: leafSpan 1, the text fields "", leafFont an empty set, and both flags false.
   */
  public LeafOptions(JsonObject node) {
    this.leafSpan = node.isNull("leafSpan") ? 1 : node.get("leafSpan").getAsInt();
    this.leafShape = node.isNull("leafShape") ? "" : node.get("leafShape").getAsString();
    this.leafCart = node.isNull("leafCart") ? "" : node.get("leafCart").getAsString();
    this.leafFont = node.isNull("leafFont") ? new SortedStringSet() : SortedStringSet.fromList(new JsonArray(node.get("leafFont").getAsJsonArray()));
    this.leafOpenDetail = !node.isNull("leafOpenDetail") && node.get("leafOpenDetail").getAsBoolean();
    this.leafHideSoldOut = !node.isNull("leafHideSoldOut") && node.get("leafHideSoldOut").getAsBoolean();
    String order = "";
    // Only leafSortOrder is guarded. A value that cannot be read as a string becomes "" instead of
    // failing the whole parse, while a bad value in any other field still throws.
    try {
      order = node.isNull("leafSortOrder") ? "" : node.get("leafSortOrder").getAsString();
    } catch (Exception ignore) {}
    this.leafSortOrder = order;
  }
}
