/*
 * Ordered list of column groups, as built by ColumnMap.groupList, with helpers that walk all
 * groups to answer questions about the whole table.
 */
package app.table.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ColumnGroupList
{
  public final List<ColumnGroup> groups;
  
  public ColumnGroupList(List<ColumnGroup> groups)
  {
    this.groups = groups;
  }
  
  public int size()
  {
    return this.groups.size();
  }
  
  /**
   * Gives one width per cell in group order, not one per group; hidden keys count as 0, and others
   * use columnWidth without the qualifier, so only the name's length is measured.
   */
  public List<Integer> widths()
  {
    ArrayList widths = new ArrayList();
    for (int i = 0; i < size(); i++)
    {
      ColumnGroup group = groupAt(i);
      for (Map.Entry entry : group) {
        widths.add(Integer.valueOf(((CellKey)entry.getKey()).hidden ? 0 : ((Cell)entry.getValue()).columnWidth(false)));
      }
    }
    return widths;
  }
  
  public ColumnGroup groupAt(int index)
  {
    return this.groups.get(index);
  }
  
  /**
   * True if any group holds at least one qualified key.
   */
  public boolean anyQualified()
  {
    Iterator iterator = this.groups.iterator();
    while (iterator.hasNext())
    {
      ColumnGroup group = (ColumnGroup)iterator.next();
      if (group.hasQualified()) {
        return true;
      }
    }
    return false;
  }
}
