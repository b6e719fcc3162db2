/*
 * Root of a menu tree: turns a whole menu document into a node with leaf options and a tree of
 * Category children, and writes it back. parse wraps the text in a JsonObject for fromJson, which
 * reads each field with defaults where it has them. fromJson builds the LeafOptions from the same
 * object and passes the children array to the base constructor to build the categories. buildJson
 * is the single writer behind toJson and toJsonString, which differ only in returning the object
 * or its text.
 */
package app.menu;

import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.util.SortedStringSet;
import app.util.Utils;

import com.weltatix.gson.GsonException;

import java.util.Arrays;

public class Product extends CatalogNode {

  public final LeafOptions leafOptions;

  public Product(String title, JsonArray children, int span, boolean rectangle, String shape,
                 String categorySort, boolean search, LeafOptions leafOptions, SortedStringSet font,
                 SortedStringSet settings) {
    super(title, children, span, rectangle, shape, categorySort, search, font, settings);
    this.leafOptions = leafOptions;
  }

  public static Product parse(String menuText) {
    return fromJson(new JsonObject(menuText));
  }

  /**
   * A null node gives null. span and children are read with no null check, so unlike in Category
   * they have no default.
   */
  public static Product fromJson(JsonObject node) {
    if (node == null) {
      return null;
    }
    String title = readTitle(node);
    int span = node.get("span").getAsInt();
    boolean rectangle = node.optBoolean("rectangle");
    String shape = node.isNullValue(node.json.get("shape")) ? null : node.get("shape").getAsString();
    String categorySort = node.isNullValue(node.json.get("categorySort")) ? null : node.get("categorySort").getAsString();
    SortedStringSet font = node.isNullValue(node.json.get("font")) ? new SortedStringSet() : SortedStringSet.fromList(new JsonArray(node.get("font").getAsJsonArray()));
    boolean settingsMissing = node.isNullValue(node.json.get("settings"));
    // Same rule as Category: with no settings array, a missing search key means true. With a
    // settings array present, search is false whatever its value.
    boolean search = settingsMissing && (node.isNullValue(node.json.get("search")) || node.get("search").getAsBoolean());
    SortedStringSet settings = node.isNullValue(node.json.get("settings")) ? null : SortedStringSet.fromList(new JsonArray(node.get("settings").getAsJsonArray()));
    // Leaf options come from the same top-level object, not a nested one.
    LeafOptions cartOptions = new LeafOptions(node);
    JsonArray children = new JsonArray(node.get("children").getAsJsonArray());
    return new Product(title, children, span, rectangle, shape, categorySort, search, cartOptions, font, settings);
  }


  @Override
  public boolean equals(Object o) {
    Product p2 = (Product)o;
    // Equal only when the base fields match and each of the seven leaf options matches. It returns
    // false whenever this product has no leafOptions.
    return p2 != null && super.equals(o) &&
      leafOptions != null && (
      Utils.equalsSafe(leafOptions.leafSpan, p2.leafOptions.leafSpan) &&
        Utils.equalsSafe(leafOptions.leafShape, p2.leafOptions.leafShape) &&
        Utils.equalsSafe(leafOptions.leafSortOrder, p2.leafOptions.leafSortOrder) &&
        Utils.equalsSafe(leafOptions.leafCart, p2.leafOptions.leafCart) &&
        Utils.equalsSafe(leafOptions.leafFont, p2.leafOptions.leafFont) &&
        Utils.equalsSafe(leafOptions.leafOpenDetail, p2.leafOptions.leafOpenDetail) &&
        Utils.equalsSafe(leafOptions.leafHideSoldOut, p2.leafOptions.leafHideSoldOut));
  }

  public JsonObject toJson() {
    try {
      // GsonException is rethrown unchecked, so callers need not handle it.
      return buildJson();
    } catch (GsonException e) {
      throw new RuntimeException(e);
    }
  }

  public final JsonObject buildJson() {
    final JsonObject json = new JsonObject();
    json.putString("title", this.title);
    com.google.gson.JsonObject raw = json.json;
    raw.addProperty("span", Integer.valueOf(this.span));
    json.json.addProperty("rectangle", Boolean.valueOf(this.rectangle));
    json.putString("shape", this.shape);
    json.putString("categorySort", this.categorySort);
    // Unlike Category.toJson, children is always written, even when empty.
    json.put("children", childrenToJson());
    json.put("font", this.font != null ? this.font.toList() : null);
    json.put("settings", this.settings != null ? this.settings.toList() : null);
    // Leaf keys are merged into the same object, matching how fromJson reads them back through
    // LeafOptions.
    if (leafOptions != null) {
      leafOptions.writeTo(json);
    }
    return json;
  }
  public String toJsonString() {
    try {
      return buildJson().toString();
    } catch (GsonException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public int hashCode() {
    // Combines the base hash with the leaf options' hash.
    return Arrays.hashCode(new Object[]{super.hashCode(), leafOptions.hashCode()});
  }
}
