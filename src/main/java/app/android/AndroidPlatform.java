/*
 * Implements the platform hooks declared by TableBridge by handing each one to the matching
 * Android API: colours, distances, Base64, clipboard and relative times. One Context is kept,
 * preferring the application context. That context serves the clipboard service, and ensureReady
 * uses it to start SyncService when nothing else has.
 */
package app.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.Base64;

import app.sync.model.TableBridge;
import app.sync2.SyncService;

/**
 * The platform object on Android. Its debug switches follow the app's debuggable flag.
 */
public class AndroidPlatform extends TableBridge {

    public final Context context;

    public AndroidPlatform(Context context) {
        // The application context outlives any activity passed in, so the platform never keeps an
        // activity alive; the given context is kept only when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The debuggable bit in the application's flags switches debug on, so debug builds get it
        // and release builds do not.
        setDebug((this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Accepts the "#RRGGBB" and "#AARRGGBB" forms and the colour names Android knows.
     */
    @Override
    public int parseColor(String color) {
        // An unknown name or a malformed string makes Color.parseColor throw
        // IllegalArgumentException, which reaches the caller.
        return Color.parseColor(color);
    }

    @Override
    public float distanceBetween(double fromLat, double fromLng, double toLat, double toLng) {
        float[] results = new float[1];
        // The distance in metres is written into results[0]; one slot is enough because only the
        // distance is read.
        Location.distanceBetween(fromLat, fromLng, toLat, toLng, results);
        return results[0];
    }

    @Override
    public String encodeBase64(byte[] data) {
        // NO_WRAP keeps the output on one line without newlines; null in gives null out.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @Override
    public byte[] decodeBase64(String text) {
        // DEFAULT decoding accepts text with line breaks; malformed input makes Base64.decode
        // throw IllegalArgumentException.
        return text == null ? null : Base64.decode(text, Base64.DEFAULT);
    }

    @Override
    public void setClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null, and then the text is dropped without an error.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /**
     * For example "5 minutes ago" or "Yesterday", in the device language.
     */
    @Override
    public String formatRelativeTime(long millis) {
        // The third argument makes the minute the finest unit, so anything under a minute is
        // counted in minutes, not seconds.
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The endpoints need the service's context; when the app's start has not given it one yet,
     * the service is started here over the platform's context.
     */
    @Override
    public void ensureReady() {
        // Holding the class lock makes the null check and the init one step for every caller of
        // this method.
        synchronized (SyncService.class) {
            if (SyncService.INSTANCE.context == null) {
                SyncService.init(context);
            }
        }
    }
}
