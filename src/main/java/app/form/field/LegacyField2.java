/*
 * Deprecated text field that passes the type code '7' to TextField.
 */
package app.form.field;

@Deprecated
public class LegacyField2 extends TextField {

  public LegacyField2(KeyedValue kind) {
    super(kind, "7");
  }
}
