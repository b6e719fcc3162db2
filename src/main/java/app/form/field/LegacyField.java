/*
 * Plain text field with fixed type code "2", whose copies stay LegacyField instances.
 */
package app.form.field;

@Deprecated
public class LegacyField extends TextField {
   public LegacyField(KeyedValue context) {
      super(context, "2");
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      return new LegacyField(newContext);
   }
}
