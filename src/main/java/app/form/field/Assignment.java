/*
 * Parses an assignment expression into a key FieldSpec and an optional value FieldSpec, and prints
 * them back one per line.
 */
package app.form.field;

import app.util.TextUtils2;

public class Assignment {

  public Assignment(String exp) throws Exception {
    // Text before the first '=' is dropped and only the rest is split on '='. One token gives a
    // key alone, two give a key and a value, and any other count, or no '=' at all, throws.
    int pk = exp.trim().indexOf("=");
    if (pk >= 0) {
      String[] tks = TextUtils2.tokenize(exp.trim().substring(pk+1), "=");
      if (tks.length == 1)
        this.key = new FieldSpec(tks[0]);
      else if (tks.length == 2) {
        this.key = new FieldSpec(tks[0]);
        this.value = new FieldSpec(tks[1]);
      } else
        throw new Exception("Error parsing expression");
    } else
      throw new Exception("Error parsing expression");
  }

  public FieldSpec key;
  public FieldSpec value;

  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(key);
    if (this.value != null) {
      b.append("\n");
      b.append(this.value);
    }
    return b.toString();
  }
}
