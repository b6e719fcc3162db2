/*
 * Wraps a mutable int as a form field value that serializes, compares, hashes and prints by that
 * int.
 */
package app.form.field;

import app.util.Utils;
import contact.ListSerializer;

public class IntValue extends FieldValue {

  public int value;

  /**
   * Text that is not a valid int throws NumberFormatException.
   */
  public IntValue(String svalue) { this.value = Integer.parseInt(svalue); }

  public IntValue(int value) { this.value = value; }

  public void write(ListSerializer ls) {
    ls.appendInt(this.value);
  }

  public int compareTo(FieldValue rhs) {
    IntValue p = (IntValue) rhs;
    return Utils.compareInts(this.value, p.value);
  }

  public boolean equals(Object obj) {
    return obj instanceof IntValue &&
        ((IntValue) obj).value == this.value;
  }

  /**
   * The hash is the value itself, which agrees with equals.
   */
  public int hashCode() { return value; }

  public String toString() { return String.valueOf(this.value); }
}
