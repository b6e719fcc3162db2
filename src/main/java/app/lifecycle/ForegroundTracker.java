/*
 * Moves foreground and background changes onto the main thread and logs them; because the handler
 * is bound to the main looper, a message sent from any thread is handled there. count and lastTime
 * are shared fields. The handler only reads lastTime, which is volatile so that a value written on
 * another thread is seen. The nested Holder class creates the single instance the first time
 * Holder.INSTANCE is used.
 */
package app.lifecycle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.ui.AppLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Logs when the app comes to the foreground and goes to the background. SyncService counts the screens that bind and
 * unbind, and sends message 1 when the first binds and 2 when the last unbinds; the change is
 * logged on the main thread.
 */
public class ForegroundTracker {

    public final AtomicInteger count = new AtomicInteger();
    public volatile long lastTime;

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message codes other than 1 and 2 fall through the switch and are ignored.
            switch (msg.what) {
                case 1:
                    AppLogger.logInfo("ForegroundTracker, foreground");
                    break;
                case 2:
                    AppLogger.logInfo("ForegroundTracker, background after %d ms", SystemClock.elapsedRealtime() - lastTime);
                    break;
            }
        }
    };

    public static class Holder {
        public static final ForegroundTracker INSTANCE = new ForegroundTracker();
    }
}
