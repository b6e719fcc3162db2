/*
 * Defines an audio form field whose values are StringValue wrappers around encoded text. Plain and
 * raw forms expose the stored string, and getMedia turns it into a PairPart. parseStrict accepts
 * input only when a ByteStringMap decode-and-encode round trip succeeds. writeTo emits the
 * context, the type and a zero count, and the Iterator constructor skips that count when reading
 * back.
 */
package app.form.field;

import app.form.content.PairPart;
import app.ui.util.ActivityLauncher;
import app.util.ByteStringMap;
import contact.ListSerializer;
import java.util.Iterator;

public class AudioField extends BaseField
{

  public AudioField(KeyedValue context)
  {
    super(context, "audio");
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    return new AudioField(context);
  }

  @Override
  public String asText(FieldValue fieldValue)
  {
    // The stored value is ignored, so every audio value displays as the same shared label.
    return ActivityLauncher.audioText;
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

  public PairPart getMedia(FieldValue fieldValue)
  {
    PairPart pp = null;
    StringValue sv = (StringValue) fieldValue;
    // A null value yields a null PairPart rather than throwing.
    if (sv != null)
      pp = new PairPart(ListSerializer.parseIterator(sv.value));
    return pp;
  }

  public AudioField(KeyedValue fieldkind, Iterator<String> iter)
  {
    super(fieldkind, "audio");
    iter.next();
  }

  @Override
  public FieldValue parseStrict(String s, String[] outError)
  {
    ByteStringMap map = new ByteStringMap();
    try
    {
      map.decode(s);
      // The stored text is the re-encoded form, not s itself. A null or empty encoding counts as
      // invalid, just like a decode exception.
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
