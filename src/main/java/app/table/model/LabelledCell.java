package app.table.model;

import app.form.field.BaseField;
import app.util.StringInterner;

/**
 * Column named by the field's label under the given qualifier.
 */
public class LabelledCell
  extends QualifiedCell
{
  public LabelledCell(StringInterner paramStringInterner, String paramString, BaseField paramBaseField)
  {
    super(paramStringInterner, paramBaseField, paramString, paramBaseField.getLabel());
  }
}
