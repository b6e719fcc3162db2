/*
 * Dialog button handler that dismisses the dialog and then finishes the given CpSettingsActivity,
 * so the settings screen closes together with the dialog.
 */
package app.creator.poll;

import android.content.DialogInterface;

import com.lorvalix.view.creator.poll.CpSettingsActivity;

public class DismissAndFinishListener implements DialogInterface.OnClickListener {
    public final CpSettingsActivity activity;

    public DismissAndFinishListener(final CpSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        dialogInterface.dismiss();
        this.activity.finish();
    }
}
