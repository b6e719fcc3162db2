/*
 * Wraps a long as a field value that serializes, compares and prints by that long; none of these
 * methods uses the text field.
 */
package app.form.field;

import app.util.Utils;
import contact.ListSerializer;

public class LongValue extends FieldValue {

  public long value;

  public String text;

  public LongValue(String sValue) { this.value = Long.parseLong(sValue); }

  public LongValue(long value) { this.value = value; }

  public void write(ListSerializer ls) {
    ls.appendLong(this.value);
  }

  public int compareTo(FieldValue rhs) {
    LongValue q = (LongValue) rhs;
    return Utils.compareLong(this.value, q.value);
  }

  public boolean equals(Object obj) {
    return obj instanceof LongValue &&
        ((LongValue) obj).value == this.value;
  }

  /**
   * The cast keeps only the low 32 bits, so 4294967297 hashes to 1, and equal values still hash
   * alike.
   */
  public int hashCode() { return (int) value; }

  public String toString() { return String.valueOf(this.value); }
}
