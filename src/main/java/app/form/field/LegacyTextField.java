/*
 * A deprecated TextField variant with type code "5"; its copyWith keeps the subclass.
 */
package app.form.field;

@Deprecated
public class LegacyTextField extends TextField
{
  public LegacyTextField(KeyedValue context)
  {
    super(context, "5");
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    return new LegacyTextField(context);
  }

}
