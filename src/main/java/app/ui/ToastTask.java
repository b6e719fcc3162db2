/*
 * Runnable that shows its message as a short toast.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

import app.sync2.SyncService;

public final class ToastTask implements Runnable {

    public final String message;

    public ToastTask(String message) {
        this.message = message;
    }

    @Override
    public void run() {
        // Uses the application context so the toast keeps no activity alive. run needs a thread
        // with a Looper, as Toast.makeText does.
        Context context = SyncService.INSTANCE.context.getApplicationContext();
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
