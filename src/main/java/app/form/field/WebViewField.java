/*
 * Web text field of type "webView". A copy keeps that type and shares the values array, but starts
 * with no cached parse.
 */
package app.form.field;

import java.util.Iterator;

public class WebViewField extends WebTextField {
   public WebViewField(KeyedValue context, String[] values) {
      super(context, values, "webView");
   }

   public WebViewField(KeyedValue context, Iterator<String> iterator) {
      super(context, iterator, "webView");
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      return new WebViewField(newContext, this.values);
   }
}
