/*
 * Defines a category field with a fixed array of option strings and StringValue values. Options
 * come from constructor arguments or from a serialized stream. writeTo writes back the context,
 * the type, a count and each option, the same count-then-items shape the Iterator constructor
 * reads. Display text is the first element of the stored value parsed as a ListSerializer list;
 * plain and raw return the string unchanged.
 */
package app.form.field;

import contact.ListSerializer;
import java.util.Iterator;
import java.util.List;

public class CategoryField extends BaseField implements StringArrayProvider
{
  public final static String[] EMPTY = new String[0];

  public final String[] values;

  public CategoryField(KeyedValue context, String[] args)
  {
    super(context, "category");
    // A null argument becomes the shared EMPTY array, so values is never null and writeTo can test
    // it by identity.
    this.values = args == null ? EMPTY : args;
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    return new CategoryField(context, values);
  }

  @Override
  public String asText(FieldValue fieldValue)
  {
    StringValue sv = (StringValue) fieldValue;
    List<String> list = ListSerializer.parseList(sv.value);
    return list.get(0);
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
    // No validation is done: any string, including null, is accepted as-is.
    return new StringValue(s);
  }

  public CategoryField(KeyedValue fieldkind, Iterator<String> iter)
  {
    super(fieldkind, "category");
    int k = Integer.parseInt(iter.next());
    if (k > 0)
    {
      String[] values = new String[k];
      for (int j = 0; j < k; j++)
        values[j] = iter.next();
      this.values = values;
    }
    else
      this.values = EMPTY;
  }

  @Override
  public FieldValue wrapValue(Object obj)
  {
    String val = (String) obj;
    return new StringValue(val);
  }

  @Override
  public String[] getValues()
  {
    return this.values;
  }

  @Override
  public FieldValue fromString(String sourceString)
  {
    return new StringValue(sourceString);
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
