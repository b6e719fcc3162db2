/*
 * Shared base for menu tree nodes. It holds display settings and a map of child categories keyed
 * by title, filled from a JSON array by building each Category, which in turn builds its own
 * children. Nodes given no children array all share EMPTY_CHILDREN instead of allocating a map.
 * Iteration, size and childrenToJson all read the children map's values, so they see children in
 * the same order.
 */
package app.menu;

import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.util.LruCache;
import app.util.SortedStringSet;
import app.util.Utils;

import com.weltatix.gson.GsonException;

import java.io.Serializable;
import java.util.Iterator;

public abstract class CatalogNode implements Iterable<Category>, Serializable {
  /**
   * One instance shared by every node built with null children, so anything put into it would
   * appear under all of them.
   */
  public static final LruCache<String, Category> EMPTY_CHILDREN = new LruCache<String, Category>();
  public final String title;
  public final int span;
  public final boolean rectangle;
  public final String shape;
  public final String categorySort;
  public final SortedStringSet settings;
  public final SortedStringSet font;

  @Deprecated
  public final boolean search;

  public LruCache<String, Category> children;

  public CatalogNode(String title, JsonArray children, int span, boolean rectangle, String shape,
                     String categorySort, boolean search, SortedStringSet font, SortedStringSet settings) {
    try {
      this.title = title;
      this.span = span;
      this.rectangle = rectangle;
      this.shape = shape;
      this.categorySort = categorySort;
      this.search = search;
      this.settings = settings;
      this.font = font;

      if (children == null) {
        this.children = EMPTY_CHILDREN;
      } else {
        // Each child is keyed by its title, read through readTitle in the Category constructor.
        this.children = new LruCache<String, Category>();
        for (int i = 0; i < children.length(); i++) {
          Category child = new Category(children.getObject(i));
          this.children.put(child.title, child);
        }
      }
    } catch (GsonException e) {
      // Wraps GsonException in an unchecked exception, so subclass constructors that call this
      // need not declare it.
      throw new RuntimeException(e);
    }
  }

  /**
   * Prefers "title", falls back to "name", and gives null when both are null or absent.
   */
  public static String readTitle(JsonObject json) {
    return !json.isNull("title") ? json.get("title").getAsString() : !json.isNull("name") ? json.get("name").getAsString() : null;
  }

  public JsonArray childrenToJson() {
    JsonArray array = new JsonArray();
    for (Category category : children.values()) {
      final JsonObject json = category.toJson();
      array.json.add(json.json);
    }
    return array;
  }


  public boolean equals(Object obj) {
    CatalogNode p2 = (CatalogNode)obj;
    return p2 != null &&
      Utils.equalsSafe(this.title, p2.title) &&
      Utils.equalsSafe(this.children, p2.children) &&
      Utils.equalsSafe(this.span, p2.span) &&
      Utils.equalsSafe(this.rectangle, p2.rectangle) &&
      Utils.equalsSafe(this.shape, p2.shape) &&
      Utils.equalsSafe(this.search, p2.search) &&
      Utils.equalsSafe(this.settings, p2.settings) &&
      Utils.equalsSafe(this.font, p2.font);
  }

  /**
   * Hashes the same eight fields that equals compares, only in a different order.
   */
  public int hashCode() {
    return Utils.hashAll(this.title, children, span, rectangle, shape, font, settings, search);
  }

  @Override
  public Iterator<Category> iterator() {
    return children.values().iterator();
  }

  public int size() {
    return children.size();
  }
}
