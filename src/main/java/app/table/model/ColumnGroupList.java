package app.table.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Ordered groups of a column map; widths flatten them into per-column widths.
 */
public class ColumnGroupList
{
  public final List<ColumnGroup> groups;
  
  public ColumnGroupList(List<ColumnGroup> paramList)
  {
    this.groups = paramList;
  }
  
  public int size()
  {
    return this.groups.size();
  }
  
  public List<Integer> widths()
  {
    ArrayList localArrayList = new ArrayList();
    for (int i = 0; i < size(); i++)
    {
      ColumnGroup localColumnGroup = groupAt(i);
      for (Map.Entry localEntry : localColumnGroup) {
        // Hidden columns get width zero but keep their position.
        localArrayList.add(Integer.valueOf(((CellKey)localEntry.getKey()).hidden ? 0 : ((Cell)localEntry.getValue()).columnWidth(false)));
      }
    }
    return localArrayList;
  }
  
  public ColumnGroup groupAt(int paramInt)
  {
    return this.groups.get(paramInt);
  }
  
  public boolean anyQualified()
  {
    Iterator localIterator = this.groups.iterator();
    while (localIterator.hasNext())
    {
      ColumnGroup localColumnGroup = (ColumnGroup)localIterator.next();
      if (localColumnGroup.hasQualified()) {
        return true;
      }
    }
    return false;
  }
}
