/*
 * Declares the autoForward variant of ContactField, passing the type name and arguments through;
 * copyWith hands the current values to the new instance.
 */
package app.form.field;

import java.util.Iterator;

public class AutoForwardField extends ContactField
{
  public AutoForwardField(KeyedValue context, String[] args)
  {
    super(context, "autoForward", args);
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    return new AutoForwardField(context, values);
  }

  public AutoForwardField(KeyedValue ctx, Iterator<String> iter)
  {
    super(ctx, "autoForward", iter);
  }

}
