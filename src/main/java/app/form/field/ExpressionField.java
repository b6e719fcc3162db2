/*
 * Describes a computed field whose settings map holds a result type name under key 1 and a formula
 * under key 2. The settings travel as one encoded spec line, which writeTo emits with a count of 1
 * and both constructors decode. Display is delegated to an inner field built lazily from the type
 * name and spec line, and date-typed values are first normalized to a LongValue.
 */
package app.form.field;

import app.util.ByteStringMap;
import app.util.DateUtils2;
import contact.ListSerializer;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;

public class ExpressionField extends BaseField {

  public ExpressionField(KeyedValue kind) {
    super(kind, "expr");
  }

  public ExpressionField(KeyedValue kind, Iterator<String> iter) {
    super(kind, "expr");
    // Only the first of the counted values is decoded; with a count of zero the settings stay
    // empty.
    int count = Integer.parseInt(iter.next());
    if (count > 0) {
      String[] values = new String[count];
      for (int i = 0; i < count; i++)
        values[i] = iter.next();
      this.decodeFrom(values[0]);
    }
  }

  public ExpressionField(KeyedValue kind, String[] values) {
    super(kind, "expr");
    this.decodeFrom(values == null || values.length == 0 ? "" : values[0]);
  }

  public ByteStringMap settings = new ByteStringMap();

  public FieldValue fromString(String s) {
    return new StringValue(s);
  }

  public Assignment getFormula() {
    try {
      // Any failure while parsing the formula returns null.
      return new Assignment(settings.getValueFor((byte) 2));
    } catch (Exception ex) {
      return null;
    }
  }

  public String getFormulaText() { return settings.getValueFor((byte) 2); }

  public String getTypeName() { return settings.getValueFor((byte) 1); }

  public String asText(FieldValue fieldValue) {
    StringValue sv = (StringValue) fieldValue;
    BaseField fld = this.self();
    // Date-typed results are normalized to a long before being formatted by the inner field;
    // a value that cannot be normalized is shown as stored.
    FieldValue norm = fld.isDateType() ? this.normalize(fieldValue) : null;
    // For a date type, the inner field formats the normalized value when there is one, or null
    // when sv is null. Otherwise the stored string is returned.
    return fld.isDateType() && (norm != null || sv == null) ? fld.asText(norm) :	sv.value;
  }

  public String asPlain(FieldValue fieldValue) {
    return asText(fieldValue);
  }

  public Object asRaw(FieldValue fieldValue) {
    StringValue sv = (StringValue) fieldValue;
    return sv.value;
  }

  public FieldValue wrapValue(Object raw) {
    return new StringValue((String) raw);
  }


  public FieldValue normalize(FieldValue fieldValue) {
    if (fieldValue != null) {
      FieldValue normValue = null;
      try {
        if (this.self().isDateType()) {
          long tl = 0;
          try {
            // A stored number such as '12345' is taken as is. Anything else is parsed as a short
            // date, and a ParseException from that makes the result null.
            tl = Long.parseLong(fieldValue.toString());
            normValue = new LongValue(tl);
          } catch (Exception ex1) {
            Date date = DateUtils2.parseShortDate(fieldValue.toString());
            tl = date.getTime();
            normValue = new LongValue(tl);
          }
        } else {
          normValue = fieldValue;
        }
      } catch (ParseException e) {
        normValue = null;
      }
      return normValue;
    } else
      return null;
  }

  public BaseField self() {
    // The inner field is built from the settings as they are at that moment. While cachedEngine is
    // set, later settings changes do not rebuild it.
    if (this.cachedEngine == null)
      this.cachedEngine = FieldList.createField(
          context, this.getTypeName(), new String[]{getSpecLine()}
      );
    return this.cachedEngine;
  }

  public transient BaseField cachedEngine;

  public FieldValue parseStrict(String text, String[] errorKeys) {
    return new StringValue(text);
  }

  public BaseField copyWith(KeyedValue newkind) {
    ExpressionField copy = new ExpressionField(newkind);
    // Round-tripping through the encoded line gives the copy its own settings map instead of
    // sharing this one.
    String line = settings.encode();
    copy.settings.decode(line);
    return copy;
  }

  public void writeTo(ListSerializer ls) {
    ls.appendString(context.serialize());
    ls.appendString(this.type);
    String specLine = this.getSpecLine();
    ls.appendInt(1);
    ls.appendString(specLine);
  }

  private void decodeFrom(String line){
    settings.decode(line);
  }

  private String getSpecLine() {
    return settings.encode();
  }
}
