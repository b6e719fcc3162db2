/*
 * Dialog button handler that only dismisses the dialog and leaves the settings activity open.
 */
package app.creator.poll;

import android.content.DialogInterface;

import com.lorvalix.view.creator.poll.CpSettingsActivity;

public class DismissListener implements DialogInterface.OnClickListener {
    public DismissListener(final CpSettingsActivity activity) {
    }

    @Override
    public void onClick(final DialogInterface dialog, final int i) {
        dialog.dismiss();
    }
}
