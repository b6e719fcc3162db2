/*
 * Defines a secure field with type code "11" that pairs ByteStringMap-encoded values with an array
 * of configuration strings. Input is normalised by decoding and re-encoding it through
 * ByteStringMap. Stored text is later reopened to read byte keys 1 and 2: asText displays entry 2,
 * and decodeValue parses entry 1 into a Token. The configuration array comes from arguments or
 * from a serialized count-then-items list, and writeTo writes it back the same way.
 */
package app.form.field;

import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.ByteStringMap;
import contact.ListSerializer;
import app.util.StringUtils;
import java.util.Iterator;

public class SecureField extends BaseField implements StringArrayProvider
{
  public final static String[] EMPTY = new String[0];
  public final String[] values;

  public SecureField(KeyedValue context, String[] args)
  {
    super(context, "11");
    // A null argument becomes EMPTY, which keeps values non-null for getSecondValue and writeTo.
    this.values = args == null ? EMPTY : args;
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    return new SecureField(context, values);
  }

  @Override
  public String asText(FieldValue fieldValue)
  {
    StringValue sv = (StringValue) fieldValue;
    ByteStringMap map = new ByteStringMap(sv.value);
    String key = map.getValueFor((byte) 1);
    Token.parseTokenOrNull(key);
    return map.getValueFor((byte) 2);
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

  public Token decodeValue(FieldValue fieldValue)
  {
    // A null value returns null without building a map.
    if (fieldValue != null)
    {
      StringValue sv = (StringValue) fieldValue;
      ByteStringMap map = new ByteStringMap(sv.value);
      String key = map.getValueFor((byte) 1);
      Token token = Token.parseTokenOrNull(key);
      map.getValueFor((byte) 2);
      return token;
    }
    else
      return null;
  }

  public String getSecondValue() {
    // Returns the second configuration string, or null when fewer than two were given; for
    // example, {"x"} gives null.
    return values.length > 1 ? values[1] : null;
  }

  @Override
  public FieldValue parseStrict(String s, String[] outError)
  {
    ByteStringMap map = new ByteStringMap();
    try
    {
      map.decode(s);
      // The stored text is the re-encoded output rather than s. A null or empty encoding and any
      // thrown exception both set the invalid-value message and return null.
      String v = map.encode();
      if (v != null && !v.isEmpty())
        return new StringValue(v);
      else
      {
        outError[0] = ActivityLauncher.invalidValueText;
        return null;
      }
    }
    catch (Exception e)
    {
      outError[0] = ActivityLauncher.invalidValueText;
      return null;
    }
  }

  public SecureField(KeyedValue fieldkind, Iterator<String> iter)
  {
    super(fieldkind, "11");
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
  public FieldValue fromString(String sourceString)
  {
    return new StringValue(sourceString);
  }

  @Override
  public FieldValue wrapValue(Object obj)
  {
    String print = (String) obj;
    return new StringValue(print);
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
