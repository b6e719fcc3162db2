/*
 * WebView client that loads each requested URL in the same WebView itself. It returns true so the
 * navigation counts as handled by the app.
 */
package app.dialog;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SameViewWebClient extends WebViewClient {
   public SameViewWebClient(Activity host) {
   }

   @Override
   public boolean shouldOverrideUrlLoading(WebView view, String url) {
      view.loadUrl(url);
      return true;
   }
}
