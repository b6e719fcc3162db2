/*
 * Set of selected column keys that keeps the order in which they were added and can toggle a key
 * in or out.
 */
package app.table.model;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class SelectionSet
  implements Iterable<ColumnKey>
{
  public final Set<ColumnKey> set = new LinkedHashSet();
  
  public boolean contains(ColumnKey key)
  {
    return this.set.contains(key);
  }
  
  /**
   * Returns true when the key was selected and is now removed, and false when it has just been
   * added.
   */
  public boolean toggle(ColumnKey key)
  {
    if (this.set.contains(key))
    {
      this.set.remove(key);
      return true;
    }
    this.set.add(key);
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
   * Gives the earliest added key that is still selected; on an empty set the iterator throws
   * NoSuchElementException.
   */
  public ColumnKey first()
  {
    return this.set.iterator().next();
  }
}
