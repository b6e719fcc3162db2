/*
 * Runs a task and then hides a progress dialog, holding every collaborator weakly so a collected
 * task, handler, activity or dialog is simply skipped. After the task it removes the pending
 * cleanup runnable from the handler. The finally block posts the dismissal to the main thread even
 * when the task throws.
 */
package app.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

import java.lang.ref.WeakReference;

import app.ui.AndroidUtils;

public final class DismissProgressRunnable implements Runnable {

    public final WeakReference task;
    public final WeakReference dialogRef;
    public final WeakReference cleanupTask;
    public final WeakReference handler;
    public final WeakReference activityRef;

    public DismissProgressRunnable(final WeakReference task,
                                   final WeakReference handler,
                                   final WeakReference cleanupTask,
                                   final WeakReference activityRef,
                                   final WeakReference dialogRef) {
        this.task = task;
        this.handler = handler;
        this.cleanupTask = cleanupTask;
        this.activityRef = activityRef;
        this.dialogRef = dialogRef;
    }

    @Override
    public void run() {
        try {
            // Each reference may already be cleared, so every get is null-checked before use.
            Runnable task = (Runnable) this.task.get();
            if (task != null) {
                task.run();
            }
            Handler handler = (Handler) this.handler.get();
            if (handler != null) {
                Runnable cleanupTask = (Runnable) this.cleanupTask.get();
                if (cleanupTask != null) {
                    // Removing the scheduled cleanup keeps it from running after the task has
                    // finished.
                    handler.removeCallbacks(cleanupTask);
                }
            }
        } finally {
            Runnable hideProgressDlg = new Runnable() {

                @Override
                public void run() {
                    Activity activity = (Activity) activityRef.get();
                    ProgressDialog dialog = (ProgressDialog) dialogRef.get();
                    // Dismissal is skipped when the activity is gone or finishing, or the dialog
                    // is gone or no longer showing.
                    if (activity == null || activity.isFinishing() || dialog == null || !dialog.isShowing()) {
                        return;
                    }
                    dialog.dismiss();
                }
            };

            AndroidUtils.mainHandler.post(hideProgressDlg);
        }
    }
}
