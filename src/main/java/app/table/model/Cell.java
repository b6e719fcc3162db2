/*
 * Base for one table column cell: it holds the form field the column came from and a minimum width
 * in characters, and turns its own text length into a pixel width capped at the shared maximum.
 */
package app.table.model;

import app.form.field.BaseField;
import app.ui.util.ActivityLauncher;
import app.util.StringInterner;

public abstract class Cell
{
  public final BaseField key;
  public int width;
  
  public Cell(BaseField field)
  {
    this.key = field;
  }
  
  public abstract String text();
  
  public abstract int measure(boolean withQualifier);
  
  /**
   * Takes the larger of the measured text length and the stored minimum width, then scales it by
   * the character width; e.g. measure 5, width 3, char width 10 and cap 100 give 50 plus the icon
   * width, while any scaled value above the cap returns just the cap with no icon width.
   */
  public int columnWidth(boolean withQualifier)
  {
    int i = measure(withQualifier);
    i = Math.max(this.width, i);
    i *= ActivityLauncher.cellCharWidth;
    int j = ActivityLauncher.cellMaxWidth;
    return i > j ? j : i + ActivityLauncher.cellMoreIconWidth;
  }
  
  public Cell withContext(StringInterner interner)
  {
    return this;
  }
  
  public void growWidth(int newWidth)
  {
    if (newWidth > this.width) {
      this.width = newWidth;
    }
  }
}
