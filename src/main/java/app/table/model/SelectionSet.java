package app.table.model;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Insertion-ordered set of selected column keys.
 */
public class SelectionSet
  implements Iterable<ColumnKey>
{
  public final Set<ColumnKey> set = new LinkedHashSet();
  
  public boolean contains(ColumnKey paramColumnKey)
  {
    return this.set.contains(paramColumnKey);
  }
  
  public boolean toggle(ColumnKey paramColumnKey)
  {
    // Returns true when the key was removed, false when it was added.
    if (this.set.contains(paramColumnKey))
    {
      this.set.remove(paramColumnKey);
      return true;
    }
    this.set.add(paramColumnKey);
    return false;
  }
  
  public void clear()
  {
    this.set.clear();
  }
  
  public boolean isEmpty()
  {
    return this.set.isEmpty();
  }
  
  public Iterator<ColumnKey> iterator()
  {
    return this.set.iterator();
  }
  
  /**
   * Oldest selected key; throws NoSuchElementException when the selection is empty.
   */
  public ColumnKey first()
  {
    return this.set.iterator().next();
  }
}
