/*
 * Placeholder value: it always reports null and writes a null entry, so kind and data never reach
 * the serialized form and only steer display, comparison and equality.
 */
package app.form.field;

import app.util.Utils;
import contact.ListSerializer;

/**
 * A value that stands for no value yet: the kind of input asked for ("SelectDate", "SelectTime",
 * "EnterText", "EnterValue" ...) and the text shown for it.
 */
public class DateTimeValue extends FieldValue {

  public final String kind;

  public final String data;

  public DateTimeValue(String kind, String data) {
    this.kind = kind;
    this.data = data;
  }

  public String getKind() { return this.kind; }

  public boolean isNull() {
    return true;
  }

  public void write(ListSerializer ls) {
    ls.appendNull();
  }

  public int compareTo(FieldValue rhs) {
    DateTimeValue p = (DateTimeValue) rhs;
    // Orders by kind alone, and the cast fails for any other value type. Two placeholders with
    // equal kinds but different data compare as 0, yet they are not equal.
    return Utils.compareStrings(this.kind, p.kind);
  }

  public boolean equals(Object obj) {
    return obj instanceof DateTimeValue &&
        Utils.equalsSafe(((DateTimeValue) obj).kind, this.kind) &&
        Utils.equalsSafe(((DateTimeValue) obj).data, this.data);
  }

  public int hashCode() { return Utils.hashAll(this.kind, this.data); }

  /**
   * Shows the text when there is one, else the kind; for example, kind "SelectDate" with no data
   * prints "SelectDate".
   */
  public String toString() { return this.data != null ? this.data : this.kind; }
}
