/*
 * Defines the basic text field, with type "0" unless a subclass passes its own type. Values are
 * stored as StringValue, and every display form returns that string. parseStrict accepts any input
 * unchanged, and wrapValue turns non-strings into text with String.valueOf.
 */
package app.form.field;

import app.ui.util.ActivityLauncher;

public class TextField extends BaseField
{
  public TextField(KeyedValue context)
  {
    super(context, "0");
  }

  public TextField(KeyedValue context, String type)
  {
    super(context, type);
  }

  public TextField(String name)
  {
    // A field built from a name alone gets a new random token from jsonLogger, paired with the
    // name in its KeyedValue.
    super(new KeyedValue(ActivityLauncher.jsonLogger.newRandomToken(), name), "0");
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    return new TextField(context);
  }

  @Override
  public String asText(FieldValue fieldValue)
  {
    return ((StringValue) fieldValue).value;
  }

  @Override
  public String asPlain(FieldValue fieldValue)
  {
    return asText(fieldValue);
  }

  @Override
  public Object asRaw(FieldValue fieldValue)
  {
    return ((StringValue) fieldValue).value;
  }

  @Override
  public FieldValue parseStrict(String s, String[] outError)
  {
    return new StringValue(s);
  }

  @Override
  public FieldValue wrapValue(Object obj)
  {
    if (obj instanceof String)
      return new StringValue((String) obj);
    return new StringValue(String.valueOf(obj));
  }

  @Override
  public FieldValue fromString(String sourceString)
  {
    return new StringValue(sourceString);
  }
}
