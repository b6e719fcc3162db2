/*
 * A field definition that carries a list of option strings, paired with a StringValue whose
 * display text is pulled out of a ByteStringMap. The definition serializes as context, type, count
 * and then the strings, and the iterator constructor reads that same layout back. Parsing accepts
 * any non-empty text.
 */
package app.form.field;

import app.ui.util.ActivityLauncher;
import app.util.ByteStringMap;
import contact.ListSerializer;

import java.util.Iterator;

/**
 * Image field, type "13" (also the base of the camera field): its definition carries a list of
 * option strings and its value the uploaded image as SelectorForm stores it (1 file name, 2 size,
 * 3 width, 4 height).
 */
public class StringArrayField extends BaseField implements StringArrayProvider
{
  /**
   * Shared empty array used whenever there are no options, so values is never null.
   */
  public static final String[] EMPTY = new String[0];
  public final String[] values;

  public StringArrayField(KeyedValue context, String[] values)
  {
    this(context, "13", values);
  }

  public StringArrayField(KeyedValue context, String type, String[] values)
  {
    super(context, type);
    // A null options array becomes EMPTY, so callers can iterate values without a null check.
    this.values = values == null ? EMPTY : values;
  }

  /**
   * Reads a count followed by that many strings into values.
   */
  public StringArrayField(KeyedValue context, String type, Iterator<String> iter)
  {
    super(context, type);
    // A non-numeric token throws NumberFormatException. A count of zero or less reads no further
    // tokens and leaves values as EMPTY; for example, "-1" consumes only that one token.
    int count = Integer.parseInt(iter.next());
    if (count > 0)
    {
      values = new String[count];
      for (int i = 0; i < count; i++)
        values[i] = iter.next();
    }
    else
    {
      values = EMPTY;
    }
  }

  @Override
  public String[] getValues()
  {
    return values;
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    // The new field shares the options array rather than copying it.
    return new StringArrayField(context, type, values);
  }

  /**
   * The file name held by the value, or null without a value.
   */
  public String getLocalValue(FieldValue fieldValue)
  {
    return fieldValue == null ? null : asText(fieldValue);
  }

  /**
   * Shows the file name of the uploaded image.
   */
  @Override
  public String asText(FieldValue fieldValue)
  {
    String value = ((StringValue) fieldValue).value;
    // Decodes the stored string and returns entry 1, the file name; a null stored value gives
    // null.
    return value == null ? null : new ByteStringMap(value).getValueFor((byte) 1);
  }

  @Override
  public String asPlain(FieldValue fieldValue)
  {
    return ((StringValue) fieldValue).value;
  }

  @Override
  public Object asRaw(FieldValue fieldValue)
  {
    return ((StringValue) fieldValue).value;
  }

  @Override
  public FieldValue parseStrict(String s, String[] outError)
  {
    // Empty input is rejected with the shared invalid-value text in outError[0].
    if (s.isEmpty())
    {
      outError[0] = ActivityLauncher.invalidValueText;
      return null;
    }
    return new StringValue(s);
  }

  @Override
  public FieldValue fromString(String sourceString)
  {
    return new StringValue(sourceString);
  }

  @Override
  public FieldValue wrapValue(Object obj)
  {
    return new StringValue((String) obj);
  }

  @Override
  public void writeTo(ListSerializer out)
  {
    out.appendString(context.serialize());
    out.appendString(type);
    if (values == EMPTY)
      out.appendInt(0);
    else
    {
      out.appendInt(values.length);
      for (String val : values)
        out.appendString(val);
    }
  }
}
