/*
 * Column map whose keys are primary, so name lookups such as matchesName and isPostId can match.
 * applyTo does nothing, and copies keep the same interner.
 */
package app.table.model;

import app.table.spec.TableSpec;
import app.util.StringInterner;

import java.util.Map;

public class PlainColumnMap
  extends ColumnMap
{
  public PlainColumnMap(StringInterner interner, Map<ColumnKey, Cell> cells)
  {
    super(interner, true, cells);
  }
  
  @Override
  public ColumnMap copyWith(Map<ColumnKey, Cell> cells)
  {
    return new PlainColumnMap(this.context, cells);
  }
  
  @Override
  public void applyTo(TableSpec spec) {}
}
