/*
 * Holds CatalogItems by key in insertion order, with a parallel list of keys that supports lookup
 * by index. The map and the key list are created together on the first add.
 */
package app.cart.view;

import app.library.tree.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CatalogItemSet implements Iterable<CatalogItem>
{
  public static final List<CatalogItem> EMPTY = Collections.emptyList();

  public Map<String,CatalogItem> entries;
  public List<String> keys;

  public void addItem(CatalogItem node)
  {
    if (entries == null)
    {
      this.entries = new LinkedHashMap<>();
      this.keys = new ArrayList<>();
    }

    if (entries.put(node.key, node) == null)
    {
      // put returns null only for a new key, so a repeated key replaces the stored item but keeps
      // its first position and is listed once.
      keys.add(node.key);
    }
  }

  public Item get(int index)
  {
    // An index past the end yields null instead of throwing.
    return (index < keys.size()) ? entries.get(keys.get(index)) : null;
  }

  @Override
  public Iterator<CatalogItem> iterator()
  {
    return (entries == null) ? EMPTY.iterator() : entries.values().iterator();
  }

  public int size()
  {
    return (entries == null) ? 0 : entries.size();
  }
}
