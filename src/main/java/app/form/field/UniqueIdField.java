package app.form.field;

import java.util.Iterator;

/**
 * Web text field tagged with the "uniqueId" type; behavior comes from WebTextField.
 */
public class UniqueIdField extends WebTextField
{
  public UniqueIdField(FieldKind context, String[] args)
  {
    super(context, args, "uniqueId");
  }

  @Override
  public BaseField copyWith(FieldKind context)
  {
    // Passes the same values array, so the copy shares it.
    return new UniqueIdField(context, values);
  }

  public UniqueIdField(FieldKind fieldkind, Iterator<String> iter)
  {
    super(fieldkind, iter, "uniqueId");
  }

}
