/*
 * Defines a choice field that carries a label and a list of option strings, with type code "-1" in
 * every constructor. asText defers to the value's toString. Plain, raw, parseStrict and wrapValue
 * all return null, so only fromString produces a value. The Iterator constructor reads a count
 * followed by that many options. writeTo emits the context, the label (not the type), the count
 * and the options, in that order.
 */
package app.form.field;

import contact.ListSerializer;
import java.util.Iterator;

public class ChoiceField extends BaseField implements StringArrayProvider
{
  public final static String[] EMPTY = new String[0];
  public String label;
  public String[] options;

  public ChoiceField(KeyedValue context)
  {
    // This constructor leaves label and options null; copyWith fills them in afterwards.
    super(context, "-1");
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    ChoiceField cf = new ChoiceField(context);
    cf.options = options;
    cf.label = label;
    return cf;
  }

  @Override
  public String asText(FieldValue fieldValue)
  {
    return fieldValue.toString();
  }

  @Override
  public String asPlain(FieldValue fieldValue)
  {
    return null;
  }

  @Override
  public Object asRaw(FieldValue fieldValue)
  {
    return null;
  }

  @Override
  public FieldValue parseStrict(String s, String[] outError)
  {
    return null;
  }

  public ChoiceField(KeyedValue context, String label, String[] args)
  {
    super(context, "-1");
    this.label = label;
    this.options = args == null ? EMPTY : args;
  }

  public ChoiceField(KeyedValue fieldkind, String label, Iterator<String> iter)
  {
    super(fieldkind, "-1");
    this.label = label;
    int k = Integer.parseInt(iter.next());
    if (k > 0)
    {
      String[] values = new String[k];
      for (int j = 0; j < k; j++)
        values[j] = iter.next();
      this.options = values;
    }
    else
      this.options = EMPTY;
  }

  @Override
  public String[] getValues()
  {
    return options;
  }

  @Override
  public FieldValue wrapValue(Object obj)
  {
    return null;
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
    out.appendString(label);
    // A null options array, which the single-argument constructor leaves, and the EMPTY instance
    // both write a count of 0.
    if (options != null && options != EMPTY)
    {
      out.appendInt(options.length);
      for (String val: options)
        out.appendString(val);
    }
    else
      out.appendInt(0);
  }
}
