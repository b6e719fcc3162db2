/*
 * Wraps an immutable boolean as a form field value that serializes, compares, hashes and prints by
 * that boolean alone.
 */
package app.form.field;

import app.util.Utils;
import contact.ListSerializer;

public class BooleanValue extends FieldValue  {

  public BooleanValue(boolean value) {
    this.value = value;
  }

  public final boolean value;

  public void write(ListSerializer ls) {
    ls.appendBoolean(this.value);
  }

  public int compareTo(FieldValue other) {
    // Comparing against any other FieldValue subclass fails on this cast.
    BooleanValue p = (BooleanValue) other;
    return Utils.compareBooleans(this.value, p.value);
  }

  public boolean equals(Object obj) {
    return obj instanceof BooleanValue &&
        ((BooleanValue) obj).value == this.value;
  }

  /**
   * A hash of 1 or 0 agrees with equals.
   */
  public int hashCode() { return this.value ? 1 : 0; }

  public String toString() { return String.valueOf(this.value); }
}
