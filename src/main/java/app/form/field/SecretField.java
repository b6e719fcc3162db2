/*
 * Defines a field with type code "14" whose values are StringValue text in ByteStringMap encoding.
 * parseStrict accepts input only when a decode-and-encode round trip gives non-empty text, and
 * stores the re-encoded form. asText rebuilds the map and shows the entry under byte key 2; plain
 * and raw expose the encoded string. No configuration strings are kept, so writeTo writes the
 * context, the type and a zero count, and the Iterator constructor discards that count.
 */
package app.form.field;

import app.token.Token;
import app.util.ByteStringMap;
import app.ui.util.ActivityLauncher;
import contact.ListSerializer;
import app.util.StringUtils;
import java.util.Iterator;

public class SecretField extends BaseField
{
  public SecretField(KeyedValue context)
  {
    super(context, "14");
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    return new SecretField(context);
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

  public SecretField(KeyedValue fieldkind, Iterator<String> iter)
  {
    super(fieldkind, "14");

    iter.next();
  }

  @Override
  public FieldValue parseStrict(String s, String[] outError)
  {
    ByteStringMap map = new ByteStringMap();
    try
    {
      map.decode(s);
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
      // Any decode failure, not just an empty result, puts the same invalid-value message in
      // outError[0].
      outError[0] = ActivityLauncher.invalidValueText;
      return null;
    }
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
  public void writeTo(ListSerializer out)
  {
    out.appendString(context.serialize());
    out.appendString(type);
    out.appendInt(0);
  }

}
