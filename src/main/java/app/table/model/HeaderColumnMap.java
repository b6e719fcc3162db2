/*
 * Column map with non-primary keys, so matchesName and isPostId are always false for its keys. It
 * can add a header column that holds each column's text as a cell value in the spec's merges
 * store, and applyTo shows or hides the column named by the spec's renderer.
 */
package app.table.model;

import app.form.field.TextField;
import app.table.cell.CellRange;
import app.table.cell.CellStore;
import app.table.cell.TableCellValue;
import app.table.cell.TextCellValue;
import app.table.spec.TableSpec;
import app.util.StringInterner;

import java.util.LinkedHashMap;
import java.util.Map;

public class HeaderColumnMap
    extends ColumnMap
{
  public HeaderColumnMap(StringInterner paramStringInterner, Map<ColumnKey, Cell> paramMap)
  {
    super(paramStringInterner, false, paramMap);
  }

  public ColumnMap copyWith(Map<ColumnKey, Cell> paramMap)
  {
    return new HeaderColumnMap(this.context, paramMap);
  }

  /**
   * Toggles the renderer column: if it is absent, a new map is built with that column first,
   * taking its cell from the spec's row model, and the existing columns after it; if it is
   * present, it is removed.
   */
  public void applyTo(TableSpec paramTableSpec)
  {
    ColumnKey localColumnKey = paramTableSpec.renderer;
    Cell localCell = getCell(localColumnKey);
    if (localCell == null)
    {
      Map<ColumnKey, Cell> localMap = new LinkedHashMap(this.cells.size());
      localMap.put(localColumnKey, paramTableSpec.rowModel.getCell(localColumnKey));
      localMap.putAll(this.cells);
      this.cells = localMap;
    }
    else
    {
      remove(localColumnKey);
    }
    this.keyCache = null;
  }

  public void addHeaderRow(TableSpec paramTableSpec)
  {
    ColumnKey localColumnKey = addField(new TextField("@Header"));
    paramTableSpec.renderer = localColumnKey;
    CellStore localCellStore = paramTableSpec.merges;
    int i = 0;
    for (Map.Entry<ColumnKey, Cell> localEntry : paramTableSpec.columnModel) {
      CellRange localCellRange = new CellRange(localEntry.getKey(), localColumnKey);
      String str = localEntry.getValue().text();
      TableCellValue localTableCellValue = new TextCellValue(str);
      localTableCellValue.translate(localCellStore.formatter);
      CellRange localCellRange1 = localCellRange.resolve(localCellStore.formatter);
      localCellStore.values.put(localCellRange1, localTableCellValue);
      if (str.length() > i) {
        i = str.length();
      }
    }
    getCell(localColumnKey).growWidth(i);
  }
}
