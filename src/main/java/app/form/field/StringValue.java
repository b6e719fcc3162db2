/*
 * Wraps one string as a field value. It is written to a list serializer as that string, ordered
 * through Utils.compareStrings, and equal by content with null tolerated.
 */
package app.form.field;

import app.util.Utils;
import contact.ListSerializer;

public class StringValue extends FieldValue {

  public final String value;

  public StringValue(String value) { this.value = value; }

  public void write(ListSerializer ls) {
    ls.appendString(this.value);
  }

  public int compareTo(FieldValue rhs) {
    // Because of this cast, comparing with any other FieldValue subtype throws ClassCastException.
    StringValue p = (StringValue) rhs;
    return Utils.compareStrings(this.value, p.value);
  }

  public boolean equals(Object obj) {
    return obj instanceof StringValue &&
        Utils.equalsSafe(((StringValue) obj).value, this.value);
  }

  public int hashCode() { return Utils.hashCodeSafe(this.value); }

  public String toString() { return this.value; }
}
