/*
 * Dialog button handler that cancels its dialog, whichever button fired.
 */
package app.location;

import android.content.DialogInterface;

public final class CancelClickListener implements  DialogInterface.OnClickListener {

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
    }
}
