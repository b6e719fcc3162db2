/*
 * Deprecated text field that differs from TextField only by its fixed type code; copies keep that
 * code.
 */
package app.form.field;

/**
 * Behaves as a plain text field under the numeric type code "6".
 */
@Deprecated
public class LegacyParam extends TextField {
   public LegacyParam(KeyedValue context) {
      super(context, "6");
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      return new LegacyParam(newContext);
   }
}
