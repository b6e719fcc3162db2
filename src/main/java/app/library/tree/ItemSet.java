/*
 * Keeps a selection of items keyed by item id, in insertion order, so two items with the same id
 * are one entry.
 */
package app.library.tree;

import app.token.Token;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ItemSet {

  public Map<Long, Item> items = new LinkedHashMap<>();

  public ItemSet() {
  }

  public Item first() {
    // Throws NoSuchElementException when the set is empty.
    return items.values().iterator().next();
  }

  public void toggle(Item item) {
    final long itemId = item.getItemId();
    // Removing an existing id deselects it; only an id that was absent is added.
    Item old = items.remove(itemId);
    if (old == null) {
      items.put(itemId, item);
      return;
    }
  }

  public int size() {
    return items.size();
  }

  public Collection<Item> values() {
    return items.values();
  }

  public boolean contains(Item item) {
    return items.containsKey(item.getItemId());
  }

  public Token[] toSources() {
    Token[] copy = new Token[items.size()];
    int j = 0;
    for (Item item : items.values()) {
      // Non-searchable items must implement SourcedItem, or the cast throws.
      if (item.isSearchable())
        copy[j++] = ((SearchableItem) item).getSource();
      else
        copy[j++] = ((SourcedItem) item).getSource();
    }
    return copy;
  }
}
