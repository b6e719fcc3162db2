/*
 * Text field for a system category stored as a serialized list, whose first item is the category
 * text and whose second item is read as a token.
 */
package app.form.field;

import app.token.Token;
import contact.ListSerializer;

import java.util.Iterator;

public class SysCategoryField extends TextField {

  public SysCategoryField(KeyedValue kind) {
    super(kind, "sysCategory");
  }

  public SysCategoryField(KeyedValue kind, Iterator<String> iter) {
    super(kind, "sysCategory");
    iter.next();
  }

  public String asText(FieldValue fieldValue) {
    String value = fieldValue.toString();
    Iterator<String> category = ListSerializer.parseIterator(value);
    // Only the first item is shown; the second is parsed as a token and the result is dropped.
    String tval = category.next();
    Token.parseTokenOrNull(category.next());
    return tval;
  }

  public String asPlain(FieldValue fieldValue) {
    StringValue sv = (StringValue) fieldValue;
    return sv.value;
  }


  /**
   * Any text is accepted and stored unchanged, without checking its list shape.
   */
  public FieldValue parseStrict(String text, String[] errorKeys) {
    return new StringValue(text);
  }

  public BaseField copyWith(KeyedValue newKind) {
    return new SysCategoryField(newKind);
  }


  public void writeTo(ListSerializer ls) {
    ls.appendString(context.serialize());
    ls.appendString(this.type);
    ls.appendInt(0);
  }
}
