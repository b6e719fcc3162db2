/*
 * Defines a field whose value is an IntValue index into an array of option strings. parseStrict
 * finds the matching option and stores its position. asPlain maps the index back to the string,
 * and asText also passes that string through OverrideMap.lookup. The options come from a caller,
 * from another instance via copyWith, or from a serialized count-then-items list. writeTo writes
 * them in that same shape after the context and the type.
 */
package app.form.field;

import app.model.ref.OverrideMap;
import app.ui.util.ActivityLauncher;
import app.util.Utils;
import contact.ListSerializer;
import java.util.Iterator;

/** IndexField contains a single integer value, representing an option in a list of possible strings.
 */
public class IndexField extends BaseField implements StringArrayProvider
{
  public final static String[] EMPTY = new String[0];
  public String[] values;

  public IndexField(KeyedValue context)
  {
    // values stays null here until it is assigned, as copyWith does right after construction.
    super(context, "3");
  }

  @Override
  public String[] getValues()
  {
    return values;
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    IndexField copy = new IndexField(context);
    copy.values = values;
    return copy;
  }

  @Override
  public String asText(FieldValue fieldValue)
  {
    IntValue iv = (IntValue) fieldValue;
    String code = valueAt(iv.value);
    // An index past the end gives null text instead of an exception.
    if (code == null)
      return null;
    return OverrideMap.lookup(code);
  }

  @Override
  public String asPlain(FieldValue fieldValue)
  {
    IntValue iv = (IntValue) fieldValue;
    return valueAt(iv.value);
  }

  @Override
  public Object asRaw(FieldValue fieldValue)
  {
    IntValue iv = (IntValue) fieldValue;
    return iv.value;
  }

  @Override
  public FieldValue parseStrict(String s, String[] outError)
  {
    // The first match wins: for options {"a","b","a"}, input "a" stores index 0.
    for (int k = 0; k < values.length; k++)
    {
      if (Utils.equalsSafe(values[k], s))
        return new IntValue(k);
    }
    outError[0] = ActivityLauncher.invalidValueText;
    return null;
  }

  public final String valueAt(int i)
  {
    // With three options, index 2 returns the last one and index 3 or more returns null.
    return i < values.length ? values[i] : null;
  }

  public IndexField(KeyedValue fieldkind, Iterator<String> it)
  {
    super(fieldkind, "3");
    int k = Integer.parseInt(it.next());
    if (k > 0)
    {
      values = new String[k];
      for (int j = 0; j < k; j++)
        values[j] = it.next();
    }
    else
    {
      values = EMPTY;
    }
  }

  public IndexField(KeyedValue fieldkind, String[] values)
  {
    super(fieldkind, "3");
    this.values = values;
  }

  @Override
  public FieldValue wrapValue(Object obj)
  {
    int val = toInt(obj);
    return new IntValue(val);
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
    if (values == EMPTY)
      out.appendInt(0);
    else
    {
      out.appendInt(values.length);
      for (String val: values)
        out.appendString(val);
    }
  }
}
