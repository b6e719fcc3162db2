/*
 * Colour choice field. Option lines come from the constructor or are read as a count followed by
 * lines, and writeTo emits the same count-and-lines form after context and type. A value is an
 * IntValue index into the lines: the display methods turn an index back into the option's name,
 * and parseStrict turns a name or a whole line into an index.
 */
package app.form.field;

import app.model.ref.OverrideMap;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import contact.ListSerializer;

import java.util.Iterator;
import java.util.Map;

/**
 * Colour (LED) field, type "led": each option is a "Name=#RRGGBB" line and the value is the index
 * of the picked option.
 */
public class LedField extends BaseField implements StringArrayProvider
{
  public static final String[] EMPTY = new String[0];
  public final String[] values;

  public LedField(KeyedValue context, String[] values)
  {
    super(context, "led");
    // A null list becomes the shared EMPTY array, so values is never null.
    this.values = values == null ? EMPTY : values;
  }

  /**
   * Reads a count followed by that many option lines.
   */
  public LedField(KeyedValue context, Iterator<String> iter)
  {
    super(context, "led");
    // A count of zero or less reads no lines and leaves values as EMPTY.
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

  /**
   * The option line at the index; null past the end.
   */
  public String getValueAt(int index)
  {
    // An index out of range, for example 5 with three options, gives null, and nameOf then passes
    // the null through.
    return index >= 0 && index < values.length ? values[index] : null;
  }

  /**
   * The name of an option line: the part before '=', or the whole line without one.
   */
  static String nameOf(String line)
  {
    if (line == null)
      return null;
    Map<String, String> map = TextUtils2.parseLinesToMap(line);
    return map.isEmpty() ? line : map.keySet().iterator().next();
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    return new LedField(context, values);
  }

  @Override
  public String asText(FieldValue fieldValue)
  {
    String name = nameOf(getValueAt(((IntValue) fieldValue).value));
    // The name goes through OverrideMap.lookup before display, while asPlain returns it unchanged.
    return name == null ? null : OverrideMap.lookup(name);
  }

  @Override
  public String asPlain(FieldValue fieldValue)
  {
    return nameOf(getValueAt(((IntValue) fieldValue).value));
  }

  @Override
  public Object asRaw(FieldValue fieldValue)
  {
    return ((IntValue) fieldValue).value;
  }

  /**
   * Accepts an option by its name or by its whole line; the first match wins.
   */
  @Override
  public FieldValue parseStrict(String s, String[] outError)
  {
    for (int k = 0; k < values.length; k++)
    {
      // Example: with lines "Red=#RRGGBB" and "Blue=#RRGGBB", the input "blue" matches the second
      // by name, ignoring case, and gives IntValue(1); a whole line must match exactly, case
      // included.
      if (s.equalsIgnoreCase(nameOf(values[k])) || s.equals(values[k]))
        return new IntValue(k);
    }
    // outError needs room for at least one entry; it is written only when nothing matches.
    outError[0] = ActivityLauncher.invalidValueText;
    return null;
  }

  @Override
  public FieldValue wrapValue(Object obj)
  {
    return new IntValue(toInt(obj));
  }

  @Override
  public FieldValue fromString(String sourceString)
  {
    return new IntValue(sourceString);
  }

  @Override
  public void writeTo(ListSerializer out)
  {
    out.appendString(context.serialize());
    out.appendString(type);
    // Identity check against EMPTY; either branch writes a zero count for an empty list, so
    // reading it back gives EMPTY.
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
