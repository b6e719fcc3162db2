/*
 * Runnable that shows a centred toast built from a string resource and format arguments, unless
 * cancel ran first. cancel posts its work to the main handler: before the toast exists it sets
 * cancelled so that run shows nothing, and afterwards it cancels the shown toast.
 */
package app.ui;

import android.content.res.Resources;
import android.widget.Toast;

import app.sync2.SyncService;

public class DelayedToast implements Runnable {

    public final int resId;
    public final Object[] args;
    /**
     * Written by the posted cancel task and read by run; volatile keeps the write visible across
     * threads.
     */
    public volatile boolean cancelled;
    public volatile Toast toast;

    public DelayedToast(int resId, Object... args) {
        this.resId = resId;
        this.args = args;
    }

    public void cancel() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Toast current = toast;
                if (current == null) {
                    cancelled = true;
                } else {
                    current.cancel();
                }
            }
        };
        AndroidUtils.mainHandler.post(task);
    }

    @Override
    public void run() {
        if (!cancelled) {
            Resources res = SyncService.INSTANCE.context.getResources();
            String message = res.getString(resId, args);
            toast = AndroidUtils.makeCenteredToast(message);
        }
    }
}
