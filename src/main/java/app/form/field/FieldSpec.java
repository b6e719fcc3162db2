/*
 * Parses one 'name/label|options' expression into a name, an optional label and space-separated
 * options, and formats it back for display.
 */
package app.form.field;

import app.util.ArrayUtils;
import app.util.TextUtils2;

import java.util.Arrays;

public class FieldSpec {

  public FieldSpec(String exp) throws Exception {
    String[] tks = TextUtils2.tokenize(exp.trim(),"/");
    // For example, 'qty/Count|a b' gives name 'qty', label 'Count' and options a and b. 'qty'
    // alone gives a null label and no options, and a split into more than two parts throws.
    if (tks.length == 2) {
      this.name = tks[0].trim();
      String[] tk2 = TextUtils2.tokenize(tks[1], "|");
      if (tk2.length == 1) {
        this.label = tk2[0].trim();
        this.options = ArrayUtils.EMPTY_STRINGS;
      } else if (tk2.length == 2) {
        this.label = tk2[0].trim();
        this.options = TextUtils2.tokenize(tk2[1], " ");
      } else
        throw new Exception("Error parsing expression");
    } else if (tks.length == 1) {
      this.name = tks[0].trim();
      this.label = null;
      this.options = ArrayUtils.EMPTY_STRINGS;
    } else
        throw new Exception("Error parsing expression");
  }

  public final String  name;
  public final String  label;
  public final String[] options;

  public String toString() {
    return this.label == null ? this.name : this.name + "/" + this.label +
       (this.options.length == 0 ? "" :
       " " + Arrays.toString(this.options));
  }

  public static String replaceToken(String text, String tk, Object value) {
    // A null text stays null, and a null value replaces each occurrence with an empty string.
    return text == null ? null :
      text.replace(tk, value == null ? "" : value.toString());
  }
}
