/*
 * One line of grouped headers: the column groups that ColumnMap.groups places together, with a
 * label built once from their names.
 */
package app.table.model;

import app.util.TextUtils2;

import java.util.ArrayList;
import java.util.List;

public class HeaderRow
{
  public List<ColumnGroup> entries = new ArrayList(1);
  public String cachedText;
  
  public int size()
  {
    return this.entries.size();
  }
  
  public ColumnGroup entryAt(int index)
  {
    return this.entries.get(index);
  }
  
  /**
   * Built from TextUtils2.commonPrefix of the group names and then trimmed; the result is kept in
   * cachedText and never rebuilt, even if entries change later.
   */
  public String text()
  {
    if (this.cachedText == null)
    {
      String[] names = new String[this.entries.size()];
      for (int i = 0; i < names.length; i++) {
        names[i] = this.entries.get(i).name();
      }
      this.cachedText = TextUtils2.commonPrefix(names).trim();
    }
    return this.cachedText;
  }
}
