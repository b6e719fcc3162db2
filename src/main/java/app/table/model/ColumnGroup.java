/*
 * One run of neighbouring columns that share a key name, kept in insertion order in a
 * LinkedHashMap of key to cell. ColumnMap.groupList creates each group from its first entry and
 * adds the rest, and iteration runs over those entries.
 */
package app.table.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ColumnGroup
  implements Iterable<Map.Entry<ColumnKey, Cell>>
{
  public final String name;
  public Map<ColumnKey, Cell> cells = new LinkedHashMap();
  
  /**
   * The group takes its name from the first key, so every key passed in must be a CellKey.
   */
  public ColumnGroup(Map.Entry<ColumnKey, Cell> entry)
  {
    this.name = ((CellKey)entry.getKey()).name;
    this.cells.put(entry.getKey(), entry.getValue());
  }
  
  public String toString()
  {
    return this.name;
  }
  
  /**
   * True as soon as any key in the group has a non-null qualifier.
   */
  public boolean hasQualified()
  {
    Iterator keys = this.cells.keySet().iterator();
    while (keys.hasNext())
    {
      CellKey key = (CellKey)keys.next();
      if (!key.isSingle()) {
        return true;
      }
    }
    return false;
  }
  
  public String name()
  {
    return this.name;
  }
  
  public Iterator<Map.Entry<ColumnKey, Cell>> iterator()
  {
    return this.cells.entrySet().iterator();
  }
  
  public int size()
  {
    return this.cells.size();
  }
}
