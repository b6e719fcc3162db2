/*
 * Shows a progress dialog on the main thread when run from any thread, through the main handler.
 * Activity and dialog are both held weakly; if either has been collected, or the activity is
 * finishing, nothing is shown.
 */
package app.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

import java.lang.ref.WeakReference;

import app.ui.AndroidUtils;

public final class ShowProgressRunnable implements Runnable {

    public final WeakReference activityRef;
    public final WeakReference dialogRef;

    public ShowProgressRunnable(final WeakReference activityRef,
                                final WeakReference dialogRef) {
        this.activityRef = activityRef;
        this.dialogRef = dialogRef;
    }

    @Override
    public void run() {
        Runnable showProgressDlg = new Runnable() {
            @Override
            public void run() {
                Activity activity = (Activity) activityRef.get();
                ProgressDialog dialog = (ProgressDialog) dialogRef.get();
                // The checks run when the posted runnable executes on the main looper, so they
                // reflect state at that moment rather than when run was called.
                if (activity == null || activity.isFinishing() || dialog == null) {
                    return;
                }
                dialog.show();
            }
        };

        AndroidUtils.mainHandler.post(showProgressDlg);
    }
}
