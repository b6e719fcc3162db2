/*
 * Qualified cell whose name is the label of its field, so only the qualifier is passed in.
 */
package app.table.model;

import app.form.field.BaseField;
import app.util.StringInterner;

public class LabelledCell
  extends QualifiedCell
{
  public LabelledCell(StringInterner interner, String qualifier, BaseField field)
  {
    super(interner, field, qualifier, field.getLabel());
  }
}
