/*
 * Dialog button listener that ignores the click; the adapter passed in is not kept.
 */
package app.category.browser;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {
    public NoOpClickListener(CategoryListAdapter browser) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
