/*
 * Cell that shows a qualifier and a name, both interned. It is measured either by the name alone
 * or by the longer of the two parts.
 */
package app.table.model;

import app.form.field.BaseField;
import app.util.StringInterner;

public class QualifiedCell
  extends Cell
{
  public final String qualifier;
  public final String name;
  
  public QualifiedCell(StringInterner interner, BaseField field, String qualifier, String name)
  {
    super(field);
    this.qualifier = interner.intern(qualifier);
    this.name = interner.intern(name);
  }
  
  public String toString()
  {
    return this.name;
  }
  
  /**
   * Joins the two parts with a dot, e.g. "start" and "date" give "start.date".
   */
  public String text()
  {
    return this.qualifier + "." + this.name;
  }
  
  /**
   * For qualifier "start" and name "date", this returns 5 with the qualifier and 4 without it.
   */
  public int measure(boolean withQualifier)
  {
    return withQualifier ? Math.max(this.qualifier.length(), this.name.length()) : this.name.length();
  }
  
  @Override
  public Cell withContext(StringInterner interner)
  {
    // Qualifier and name go in the same argument order as the fields they came from.
    Cell copy = new QualifiedCell(interner, this.key, this.qualifier, this.name);
    copy.width = this.width;
    return copy;
  }
}
