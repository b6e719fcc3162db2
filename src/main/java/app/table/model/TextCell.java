/*
 * Cell whose text is the interned label of its field; its measured length is the label length
 * whether or not the qualifier is requested.
 */
package app.table.model;

import app.form.field.BaseField;
import app.util.StringInterner;

public class TextCell
  extends Cell
{
  public final String text;
  
  public TextCell(StringInterner interner, BaseField field)
  {
    super(field);
    this.text = interner.intern(field.getLabel());
  }
  
  public String toString()
  {
    return this.text;
  }
  
  public String text()
  {
    return this.text;
  }
  
  public int measure(boolean withQualifier)
  {
    return this.text.length();
  }
}
