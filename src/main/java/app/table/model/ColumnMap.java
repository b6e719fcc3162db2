/*
 * Ordered map of column keys to cells for one table, plus three lazily built views: the key list,
 * the groups of neighbouring columns that share a name, and the header rows built from those
 * groups. Every change to the map must be followed by invalidate so that the next call to keyList,
 * groupList or groups rebuilds from the current cells. New keys carry this map's primary flag and
 * interner. Subclasses decide how a copy is made and how the map is applied to a TableSpec.
 */
package app.table.model;

import app.form.field.BaseField;
import app.form.field.TextField;
import app.form.field.TimestampField;
import app.table.spec.TableSpec;
import app.util.StringInterner;
import app.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ColumnMap
  implements Iterable<Map.Entry<ColumnKey, Cell>>
{
  public final StringInterner context;
  public final boolean primary;
  /**
   * Insertion order of this map is the column order on screen, so callers supply an order-keeping
   * map.
   */
  public Map<ColumnKey, Cell> cells;
  public List<ColumnKey> keyCache;
  public List<HeaderRow> groupCache;
  public ColumnGroupList groupListCache;
  /**
   * Selected columns; copies made through copyWith start with a new, empty selection.
   */
  public final SelectionSet selection = new SelectionSet();
  
  public ColumnMap(StringInterner paramStringInterner, boolean paramBoolean, Map<ColumnKey, Cell> paramMap)
  {
    this.context = paramStringInterner;
    this.primary = paramBoolean;
    this.cells = paramMap;
  }
  
  /**
   * When the first argument is null, the second becomes the name and the key has no qualifier.
   */
  public ColumnKey newKey(String paramString1, String paramString2)
  {
    return paramString1 == null ? new CellKey(this.context, this.primary, paramString2, null) : new CellKey(this.context, this.primary, paramString1, paramString2);
  }
  
  public abstract ColumnMap copyWith(Map<ColumnKey, Cell> paramMap);
  
  /**
   * Copies only the map itself; the cells are shared with this map, and the copy starts with no
   * cached views.
   */
  public ColumnMap copy()
  {
    return copyWith(new LinkedHashMap(this.cells));
  }
  
  /**
   * Must run after any change to cells, or the cached lists will show old columns.
   */
  public final void invalidate()
  {
    this.keyCache = null;
    this.groupCache = null;
    this.groupListCache = null;
  }
  
  /**
   * Snapshot of the keys in map order, kept until the next invalidate.
   */
  public List<ColumnKey> keyList()
  {
    if (this.keyCache == null) {
      this.keyCache = new ArrayList(this.cells.keySet());
    }
    return this.keyCache;
  }
  
  /**
   * Builds header rows only from groups that hold a qualified key; groups without one are skipped
   * and do not close the current row. If no group is qualified, the result is an empty list. Each
   * qualified group either joins the last row or starts a new one, and the result is cached until
   * invalidate.
   */
  public List<HeaderRow> groups()
  {
    if (this.groupCache != null) {
      return this.groupCache;
    }
    this.groupCache = new LinkedList();
    ColumnGroupList localColumnGroupList = groupList();
    if (localColumnGroupList.anyQualified()) {
      for (int i = 0; i < localColumnGroupList.size(); i++)
      {
        ColumnGroup localColumnGroup = localColumnGroupList.groupAt(i);
        if (localColumnGroup.hasQualified()) {
          if (this.groupCache.isEmpty())
          {
            HeaderRow localHeaderRow = new HeaderRow();
            localHeaderRow.entries.add(localColumnGroup);
            this.groupCache.add(localHeaderRow);
          }
          else
          {
            HeaderRow localHeaderRow1 = this.groupCache.get(this.groupCache.size() - 1);
            if (localHeaderRow1.size() == 0)
            {
              localHeaderRow1.entries.add(localColumnGroup);
            }
            else
            {
              // For example, groups x {a:text, b:timestamp} and y {a:text, b:timestamp} share a
              // row, while a following z {c} starts a new one.
              ColumnGroup localColumnGroup1 = localHeaderRow1.entryAt(localHeaderRow1.size() - 1);
              // a group joins the last row when its fields match the row's last group pairwise by label and type
              boolean bool = localColumnGroup1.size() == localColumnGroup.size();
              if (bool)
              {
                Iterator<Cell> localIterator1 = localColumnGroup1.cells.values().iterator();
                Iterator<Cell> localIterator2 = localColumnGroup.cells.values().iterator();
                while (localIterator1.hasNext() && localIterator2.hasNext())
                {
                  BaseField localBaseField1 = localIterator1.next().key;
                  BaseField localBaseField2 = localIterator2.next().key;
                  if (!Utils.equalsSafe(localBaseField1.getLabel(), localBaseField2.getLabel()))
                  {
                    bool = false;
                    break;
                  }
                  if (!Utils.equalsSafe(localBaseField1.type, localBaseField2.type))
                  {
                    bool = false;
                    break;
                  }
                }
              }
              if (bool)
              {
                localHeaderRow1.entries.add(localColumnGroup);
              }
              else
              {
                HeaderRow localHeaderRow2 = new HeaderRow();
                localHeaderRow2.entries.add(localColumnGroup);
                this.groupCache.add(localHeaderRow2);
              }
            }
          }
        }
      }
    }
    return this.groupCache;
  }
  
  public Iterable<ColumnKey> keySet()
  {
    return this.cells.keySet();
  }
  
  public Iterator<Map.Entry<ColumnKey, Cell>> iterator()
  {
    return this.cells.entrySet().iterator();
  }
  
  /**
   * Groups only neighbouring entries whose key names match, so keys a.x, a.y, b, a.z give three
   * groups, a, b and a again, rather than merging both a groups.
   */
  public ColumnGroupList groupList()
  {
    if (this.groupListCache == null)
    {
      LinkedList localLinkedList = new LinkedList();
      ColumnGroup localColumnGroup = null;
      Iterator<Map.Entry<ColumnKey, Cell>> localIterator = this.cells.entrySet().iterator();
      while (localIterator.hasNext())
      {
        Map.Entry<ColumnKey, Cell> localEntry = localIterator.next();
        if ((localColumnGroup == null) || (!localColumnGroup.name.equals(((CellKey)localEntry.getKey()).name)))
        {
          localColumnGroup = new ColumnGroup(localEntry);
          localLinkedList.add(localColumnGroup);
        }
        else
        {
          localColumnGroup.cells.put(localEntry.getKey(), localEntry.getValue());
        }
      }
      this.groupListCache = new ColumnGroupList(localLinkedList);
    }
    return this.groupListCache;
  }
  
  public int size()
  {
    return this.cells.size();
  }
  
  /**
   * Gives a single, unqualified key named after the string.
   */
  public ColumnKey keyFor(String paramString)
  {
    return newKey(null, paramString);
  }
  
  /**
   * Indexes the cached key list, so an index outside 0 to size()-1 throws
   * IndexOutOfBoundsException.
   */
  public ColumnKey keyAt(int paramInt)
  {
    List localList = keyList();
    return (ColumnKey)localList.get(paramInt);
  }
  
  public Cell getCell(ColumnKey paramColumnKey)
  {
    return this.cells.get(paramColumnKey);
  }
  
  /**
   * If the key is already present, the cell is replaced and the column keeps its old position in
   * the map.
   */
  public void put(ColumnKey paramColumnKey, Cell paramCell)
  {
    this.cells.put(paramColumnKey, paramCell);
    invalidate();
  }
  
  public void remove(ColumnKey paramColumnKey)
  {
    this.cells.remove(paramColumnKey);
    invalidate();
  }
  
  /**
   * The column is keyed by the field's label, so adding two fields with equal labels leaves one
   * column.
   */
  public ColumnKey addField(BaseField paramBaseField)
  {
    ColumnKey localColumnKey = keyFor(paramBaseField.getLabel());
    TextCell localTextCell = new TextCell(this.context, paramBaseField);
    put(localColumnKey, localTextCell);
    return localColumnKey;
  }
  
  public ColumnKey addText(String paramString)
  {
    ColumnKey localColumnKey = newKey(paramString, null);
    Cell localCell = new TextCell(this.context, new TextField(paramString));
    this.cells.put(localColumnKey, localCell);
    invalidate();
    return localColumnKey;
  }
  
  /**
   * The key's name is the first argument, while the cell gets the first argument as its qualifier
   * and the second as its name, with a text field labelled by the second.
   */
  public ColumnKey addNamed(String paramString1, String paramString2)
  {
    ColumnKey localColumnKey = newKey(paramString1, paramString2);
    Cell localCell = new QualifiedCell(this.context, new TextField(paramString2), paramString1, paramString2);
    this.cells.put(localColumnKey, localCell);
    invalidate();
    return localColumnKey;
  }
  
  /**
   * Same as addNamed, except that the cell's field is a timestamp field.
   */
  public ColumnKey addQualified(String paramString1, String paramString2)
  {
    ColumnKey localColumnKey = newKey(paramString1, paramString2);
    Cell localCell = new QualifiedCell(this.context, new TimestampField(paramString2), paramString1, paramString2);
    this.cells.put(localColumnKey, localCell);
    invalidate();
    return localColumnKey;
  }
  
  public abstract void applyTo(TableSpec paramTableSpec);
  
  /**
   * Each removal invalidates on its own, and keys that are not present are ignored.
   */
  public void removeKeys(ColumnKey[] paramArrayOfColumnKey)
  {
    for (ColumnKey localColumnKey : paramArrayOfColumnKey) {
      remove(localColumnKey);
    }
  }
  
  /**
   * Removes through the iterator so the map can shrink during the loop, and invalidates only when
   * something is removed.
   */
  public void retainKeys(Set<ColumnKey> paramSet)
  {
    for (Iterator localIterator = this.cells.keySet().iterator(); localIterator.hasNext();)
    {
      ColumnKey localColumnKey = (ColumnKey)localIterator.next();
      if (!paramSet.contains(localColumnKey))
      {
        localIterator.remove();
        invalidate();
      }
    }
  }
}
