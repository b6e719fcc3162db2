/*
 * Base for form field values, where serialize returns the text that the subclass's write puts into
 * a new ListSerializer.
 */
package app.form.field;

import contact.ListSerializer;

public abstract class FieldValue implements Comparable<FieldValue> {

  public String serialize() {
    ListSerializer ls = new ListSerializer();
    this.write(ls);
    return ls.toString();
  }

  public abstract void write(ListSerializer ls);

  public boolean isNull() {
    return false;
  }
}
