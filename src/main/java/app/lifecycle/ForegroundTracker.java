package app.lifecycle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.ui.AppLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Knows whether any screen of the app is showing. SyncService counts the screens that bind and
 * unbind, and sends message 1 when the first binds and 2 when the last unbinds; the change is
 * applied on the main thread.
 */
public class ForegroundTracker {

    public final AtomicInteger count = new AtomicInteger();
    public volatile long lastTime;
    public volatile boolean foreground;

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    foreground = true;
                    AppLogger.logInfo("ForegroundTracker, foreground");
                    break;
                case 2:
                    foreground = false;
                    AppLogger.logInfo("ForegroundTracker, background after %d ms", SystemClock.elapsedRealtime() - lastTime);
                    break;
            }
        }
    };

    public boolean isForeground() {
        return foreground;
    }

    public static class Holder {
        public static final ForegroundTracker INSTANCE = new ForegroundTracker();
    }
}
