/*
 * Defines a numeric field whose value is a LongValue holding a scaled integer. Up to five strings
 * configure it: decimals, prefix, suffix, and an alternative prefix and suffix. Input is stored by
 * dropping every dot and parsing the rest as a long. Display reverses this with
 * TextUtils2.formatScaled using the decimals count. asText then wraps the number in a prefix and a
 * suffix, choosing the alternatives when the number is at most 1. The configuration is read and
 * written as a count followed by the items.
 */
package app.form.field;

import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import contact.ListSerializer;
import app.util.StringUtils;
import java.util.Iterator;

public class UnitField extends BaseField implements StringArrayProvider
{
  public final static String[] EMPTY = new String[0];

  public final String[] parts; // decimals, prefix, suffix, alternative prefix, alternative suffix

  public UnitField(KeyedValue context, String[] args)
  {
    super(context, "unit");
    // A null argument becomes EMPTY, so the getters below see zero parts and fall back to their
    // defaults.
    parts = args == null ? EMPTY : args;
  }

  public String getAltPrefix()
  {
    String suffix = (parts.length > 3) ? parts[3] : null;
    // A missing or empty part yields ""; otherwise the result is the part plus a trailing space,
    // so "approx" gives "approx ".
    return (suffix == null || suffix.length() == 0) ? "" : StringUtils.concat(suffix, " ");
  }

  public String getAltSuffix()
  {
    String suffix = (parts.length > 4) ? parts[4] : null;
    return (suffix == null || suffix.length() == 0) ? "" : StringUtils.concat(" ", suffix);
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    return new UnitField(context, parts);
  }

  @Override
  public String asText(FieldValue fieldValue)
  {
    LongValue lv = (LongValue) fieldValue;
    String text = lv.toString();
    int decimals = getDecimals();
    // With zero decimals the stored number is shown unscaled, but the prefix and suffix are still
    // chosen from its value.
    if (decimals == 0)
    {
      if (!TextUtils2.isNullOrEmpty(text))
      {
        Double v = Double.parseDouble(text);
        text = selectPrefix(v) + text + selectSuffix(v);
      }
    }
    else if (text != null && text.length() > 0)
    {
      try
      {
        text = TextUtils2.formatScaled(Long.parseLong(text), decimals);
      }
      catch (Exception e)
      {
        // If formatting fails, the error is logged and the unscaled text is kept, so display still
        // goes ahead.
        ActivityLauncher.jsonLogger.logError(e, "FieldDefnUnit-reallyToDisplay", new Object[0]);
      }
      if (!TextUtils2.isNullOrEmpty(text))
      {
        Double v = Double.parseDouble(text);
        text = selectPrefix(v) + text + selectSuffix(v);
      }
    }
    return text;
  }

  @Override
  public String asPlain(FieldValue fieldValue)
  {
    return displayValue(fieldValue);
  }

  @Override
  public Object asRaw(FieldValue fieldValue)
  {
    LongValue lv = (LongValue) fieldValue;
    long rawValue = lv.value;
    return rawValue;
  }

  public String displayValue(FieldValue value)
  {
    if (value == null)
      return "";
    LongValue lv = (LongValue) value;
    String text = lv.toString();
    if (text != null && text.length() > 0)
    {
      try
      {
        text = TextUtils2.formatScaled(Long.parseLong(text), getDecimals());
      }
      catch (Exception e)
      {
        ActivityLauncher.jsonLogger.logError(e, "FieldDefnUnit-reallyToDisplay", new Object[0]);
      }
    }
    return text;
  }

  public int getDecimals()
  {
    // A missing or empty first part means 0 decimals; a non-numeric one throws
    // NumberFormatException.
    return Integer.parseInt((parts.length > 0 && parts[0].length() != 0) ? parts[0] : "0");
  }

  public String getPrefix()
  {
    String suffix = (parts.length > 1) ? parts[1] : null;
    return (suffix == null || suffix.length() == 0) ? "" : StringUtils.concat(suffix, " ");
  }

  public String getSuffix()
  {
    String suffix = (parts.length > 2) ? parts[2] : null;
    return (suffix == null || suffix.length() == 0) ? "" : StringUtils.concat(" ", suffix);
  }

  @Override
  public FieldValue parseStrict(String s, String[] outError)
  {
    try
    {
      // Every dot is removed before parsing, so "12.50" is stored as the long 1250. Any other
      // non-numeric text, commas included, is rejected.
      String cleaned = s.replace(".", "");
      long v = Long.parseLong(cleaned);
      return new LongValue(v);
    }
    catch (Exception e)
    {
      outError[0] = ActivityLauncher.invalidValueText;
      return null;
    }
  }

  public UnitField(KeyedValue fieldkind, Iterator<String> iter)
  {
    super(fieldkind, "unit");

    int k = Integer.parseInt(iter.next());
    if (k > 0)
    {
      String[] values = new String[k];
      for (int j = 0; j < k; j++)
        values[j] = iter.next();
      this.parts = values;
    }
    else
      this.parts = EMPTY;
  }

  @Override
  public FieldValue wrapValue(Object obj)
  {
    long v = toLong(obj);
    return new LongValue(v);
  }

  @Override
  public String[] getValues()
  {
    return this.parts;
  }

  public final String selectPrefix(Double value)
  {
    String suffix = (parts.length > 1) ? parts[1] : null;
    // The alternative applies at or below 1, negatives included, and only when it is present and
    // non-empty. With parts {"0","","items","","item"}, selectSuffix(1.0) gives " item" and
    // selectSuffix(5.0) gives " items".
    if (value <= 1 && parts.length > 3 && !TextUtils2.isNullOrEmpty(parts[3]))
      suffix = parts[3];
    return (suffix == null || suffix.length() == 0) ? "" : StringUtils.concat(suffix, " ");
  }

  public final String selectSuffix(Double value)
  {
    String suffix = (parts.length > 2) ? parts[2] : null;
    if (value <= 1 && parts.length > 4 && !TextUtils2.isNullOrEmpty(parts[4]))
      suffix = parts[4];
    return (suffix == null || suffix.length() == 0) ? "" : StringUtils.concat(" ", suffix);
  }

  @Override
  public FieldValue fromString(String sourceString)
  {
    return new LongValue(sourceString);
  }

  @Override
  public void writeTo(ListSerializer out)
  {
    out.appendString(context.serialize());
    out.appendString(type);
    if (parts == EMPTY)
      out.appendInt(0);
    else
    {
      int k = parts.length;
      out.appendInt(k);
      for (String val : parts)
        out.appendString(val);
    }
  }
}
