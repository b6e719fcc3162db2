/*
 * Keeps HTML content as a plain StringValue: parsing accepts any text, and the text, plain and raw
 * views all return the stored string unchanged.
 */
package app.form.field;

import contact.ListSerializer;

import java.util.Iterator;

public class HtmlField extends BaseField {

  public HtmlField(KeyedValue kind, Iterator<String> iter) {
    super(kind, "html");
    // Consumes the single zero count that writeTo emits, since this field has no settings.
    iter.next();
  }

  public String asText(FieldValue fieldValue) {
    StringValue sv = (StringValue) fieldValue;
    return sv.value;
  }
  public String asPlain(FieldValue fieldValue) {
    StringValue sv = (StringValue) fieldValue;
    return sv.value;
  }

  public Object asRaw(FieldValue fieldValue) {
    return ((StringValue) fieldValue).value;
  }

  /**
   * No validation is done, so any text becomes a value and no error key is set.
   */
  public FieldValue parseStrict(String text, final String[] errorKeys) {
    return new StringValue(text);
  }
  public BaseField copyWith(KeyedValue newKind) {
    return new HtmlField(newKind);
  }

  public FieldValue fromString(String s) {
    return new StringValue(s);
  }

  @Override
  public FieldValue wrapValue(Object raw) {
    return new StringValue((String) raw);
  }

  public void writeTo(ListSerializer ls) {
    ls.appendString(context.serialize());
    ls.appendString(this.type);
    ls.appendInt(0);
  }

  public HtmlField(KeyedValue kind) {
    super(kind, "html");
  }
}
