/*
 * Extends TextField into a phone number field that has an extra array of configuration strings.
 * Stored text is treated as a ListSerializer list. asText renders a two-item list as "+first
 * second", and any other shape displays as an empty string. parseStrict does not validate; it
 * stores what jsonLogger.computeKeyString returns for the input. The string array is read and
 * written as a count followed by the items.
 */
package app.form.field;

import app.ui.util.ActivityLauncher;
import contact.ListSerializer;
import app.util.StringUtils;
import java.util.Iterator;
import java.util.List;

public class PhoneNumberField extends TextField implements StringArrayProvider
{
  public final static String[] EMPTY = new String[0];
  public final String[] values;

  public PhoneNumberField(KeyedValue context, String[] args)
  {
    super(context, "phoneNumber");
    // A null argument becomes the shared EMPTY array, which writeTo recognises by identity.
    this.values = args == null ? EMPTY : args;
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    return new PhoneNumberField(context, values);
  }

  @Override
  public String asText(FieldValue fieldValue)
  {
    StringValue sv = (StringValue) fieldValue;
    List<String> list = ListSerializer.parseList(sv.value);
    if (list != null && list.size() == 2)
    {
      // Example: a stored list of "1" and "5550100" displays as "+1 5550100".
      StringBuilder text = StringUtils.newBuilder("+");
      text.append(list.get(0));
      text.append(" ");
      text.append(list.get(1));
      return text.toString();
    }
    else
      return "";
  }

  @Override
  public FieldValue parseStrict(String s, String[] outError)
  {
    String value = ActivityLauncher.jsonLogger.computeKeyString(s);
    return new StringValue(value);
  }

  public PhoneNumberField(KeyedValue fieldkind, Iterator<String> iter)
  {
    super(fieldkind, "phoneNumber");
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
  public String[] getValues()
  {
    return this.values;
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
