/*
 * Web text field of type "webMapping". A copy keeps that type and shares the values array, but
 * starts with no cached parse.
 */
package app.form.field;

import java.util.Iterator;

public class WebMappingField extends WebTextField {
   public WebMappingField(KeyedValue context, String[] values) {
      super(context, values, "webMapping");
   }

   public WebMappingField(KeyedValue context, Iterator<String> iterator) {
      super(context, iterator, "webMapping");
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      return new WebMappingField(newContext, this.values);
   }
}
