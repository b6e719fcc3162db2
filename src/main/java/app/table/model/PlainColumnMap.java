package app.table.model;

import app.table.spec.TableSpec;
import app.util.StringInterner;

import java.util.Map;

/**
 * Primary column map; copies keep the same context and applying to a table spec changes nothing.
 */
public class PlainColumnMap
  extends ColumnMap
{
  public PlainColumnMap(StringInterner paramStringInterner, Map<ColumnKey, Cell> paramMap)
  {
    super(paramStringInterner, true, paramMap);
  }
  
  @Override
  public ColumnMap copyWith(Map<ColumnKey, Cell> paramMap)
  {
    return new PlainColumnMap(this.context, paramMap);
  }
  
  @Override
  public void applyTo(TableSpec paramTableSpec) {}
}
