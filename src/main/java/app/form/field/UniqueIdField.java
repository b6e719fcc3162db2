/*
 * Declares the uniqueId variant of WebTextField. Both constructors pass the type name after the
 * other arguments, and copyWith reuses the current values.
 */
package app.form.field;

import java.util.Iterator;

public class UniqueIdField extends WebTextField
{
  public UniqueIdField(KeyedValue context, String[] args)
  {
    super(context, args, "uniqueId");
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    return new UniqueIdField(context, values);
  }

  public UniqueIdField(KeyedValue fieldkind, Iterator<String> iter)
  {
    super(fieldkind, iter, "uniqueId");
  }

}
