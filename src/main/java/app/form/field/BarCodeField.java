package app.form.field;

import contact.ListSerializer;
import java.util.Iterator;

/** BarCodeField holds the same data as a simple TextField, but represents a
 * bar code.
 */

public class BarCodeField extends TextField
{
  /**
   * Consumes the placeholder count token that writeTo emits as 0.
   */
  public BarCodeField(KeyedValue context, Iterator<String> iter)
  {
    super(context, "barCode");
    iter.next();

  }

  public BarCodeField(KeyedValue context)
  {
    super(context, "barCode");
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    return new BarCodeField(context);
  }

  @Override
  public void writeTo(ListSerializer out)
  {
    out.appendString(context.serialize());
    out.appendString(type);
    // Placeholder count keeps the layout shared with fields that have arguments.
    out.appendInt(0);
  }

}
