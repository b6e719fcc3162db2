package app.form.field;

/**
 * Text field kept under type "5"; otherwise behaves as TextField.
 */
@Deprecated
public class LegacyTextField extends TextField
{
  public LegacyTextField(FieldKind context)
  {
    super(context, "5");
  }

  @Override
  public BaseField copyWith(FieldKind context)
  {
    return new LegacyTextField(context);
  }

}
