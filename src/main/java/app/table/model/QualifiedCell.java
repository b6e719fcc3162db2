package app.table.model;

import app.form.field.BaseField;
import app.util.StringInterner;

/**
 * Column shown as qualifier.name; both strings are interned through the supplied context.
 */
public class QualifiedCell
  extends Cell
{
  public final String qualifier;
  public final String name;
  
  public QualifiedCell(StringInterner paramStringInterner, BaseField paramBaseField, String paramString1, String paramString2)
  {
    super(paramBaseField);
    this.qualifier = paramStringInterner.intern(paramString1);
    this.name = paramStringInterner.intern(paramString2);
  }
  
  public String toString()
  {
    return this.name;
  }
  
  public String text()
  {
    return this.qualifier + "." + this.name;
  }
  
  public int measure(boolean paramBoolean)
  {
    // With the qualifier row shown, width covers whichever line is longer.
    return paramBoolean ? Math.max(this.qualifier.length(), this.name.length()) : this.name.length();
  }
  
  @Override
  public Cell withContext(StringInterner paramStringInterner)
  {
    // Qualifier and name go in the same argument order as the fields they came from.
    Cell localCell = new QualifiedCell(paramStringInterner, this.key, this.qualifier, this.name);
    localCell.width = this.width;
    return localCell;
  }
}
