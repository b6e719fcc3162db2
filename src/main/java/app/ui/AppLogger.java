/*
 * Keeps an in-memory list of the last 50 log entries. It sends each error, info or
 * ignored-exception message to that list, to Crashlytics and to the Android log, and errors also
 * go to AndroidUtils.writeErrorLog. appendEntry, snapshotEntries and startTrace all lock the
 * AppLogger class, so within these methods the deque and lastFlushTime change only under that
 * monitor. Any registered listener must be a LogFragment, because appendEntry casts it.
 * exportLogToFile hands a report builder to SyncCentral, which writes the report text and then a
 * snapshot of the entries to a timestamped file.
 */
package app.ui;

import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import app.debug.dashboard.LogFragment;
import app.sync.model.Connectable;
import app.sync.model.SyncConstants;
import app.sync2.SyncCentral;
import app.util.DateUtils2;
import app.util.TextBuilder;
import app.util.TextUtils2;

public class AppLogger {

    /**
     * Read once per append into a local, so a concurrent reassignment cannot change it between the
     * null check and the call.
     */
    public static LogListener listener;

    private static final int MAX_ITEMS = 50;
    /**
     * Holds the oldest entry at the head and the newest at the tail. It is public, so code that
     * reads it directly should hold the AppLogger class lock, as snapshotEntries does.
     */
    public static final Deque<LogEntry> entries = new LinkedList<>();
    /**
     * Time of the last listener notification in milliseconds. A value of 0 means no notification
     * since class load or startTrace, so the first append after that notifies at once.
     */
    public static long lastFlushTime;

    public static void appendEntry(String tag, String text, Throwable th) {
        synchronized (AppLogger.class) {
            entries.add(new LogEntry(tag, text, th));
            // Keeps the cap: the 51st add drops the oldest entry, leaving 50.
            if (entries.size() > MAX_ITEMS) {
                entries.removeFirst();
            }

            long now = System.currentTimeMillis();
            LogListener currentListener = listener;
            // Notify the listener at most once every 5 seconds
            if (currentListener != null && (now - lastFlushTime > 5000)) {
                ((LogFragment) currentListener).requestRebuild();
                lastFlushTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Copies under the same lock that appendEntry uses, so callers can iterate the copy while
     * other threads keep logging.
     */
    public static synchronized List<LogEntry> snapshotEntries() {
        return new ArrayList<>(entries);
    }

    /**
     * Starts a fresh trace: the entries kept so far are dropped, so the log holds only what
     * follows (a new session's login).
     */
    public static synchronized void startTrace() {
        entries.clear();
        lastFlushTime = 0;
    }

    public interface LogListener {
    }

    /**
     * timestamp is taken when the entry is built, so it records the append time, not the time the
     * entry is printed.
     */
    public static class LogEntry {
        public final String tag;
        public final String text;
        public long timestamp = System.currentTimeMillis();
        public Throwable cause;

        public LogEntry(String tag, String text, Throwable cause) {
            this.tag = tag;
            this.text = text;
            this.cause = cause;
        }

        /**
         * Writes one record on a new line as "time | tag | text", then the full stack trace of
         * cause on the lines that follow. A null text prints as "null".
         */
        public void appendTo(StringBuilder sb) {
            sb.append("\n");
            sb.append(DateUtils2.formatDateTime(timestamp));
            sb.append(" | ");
            sb.append(tag);
            sb.append(" | ");
            sb.append(text);
            if (this.cause != null) {
                sb.append("\n");
                try {
                    // The stack trace is printed through the writers into an in-memory buffer;
                    // both flushes are needed before sw holds the whole trace.
                    StringWriter sw = new StringWriter(1000);
                    BufferedWriter bw = new BufferedWriter(sw);
                    PrintWriter pw = new PrintWriter(bw);
                    cause.printStackTrace(pw);
                    pw.flush();
                    bw.flush();
                    sb.append(sw.toString());
                } catch (IOException ex2) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns null for a null pattern; otherwise formats with TextUtils2.formatUs unless args is
     * null. A varargs call with no arguments passes an empty array, not null, so the pattern still
     * goes through formatUs.
     */
    public static String formatMessage(String msg, Object... args) {
        if (msg == null)
            return null;
        if (args != null) {
            msg = TextUtils2.formatUs(msg, args);
        }
        return msg;
    }

    public static void logErrorWithMessage(final String tag, String message, final Object... args) {
        // The tag becomes the message of a new Exception, whose stack trace records this call
        // site.
        logError(new Exception(tag), message, args);
    }

    public static void logError(final Throwable ex, final String messageFormat, final Object... args) {
        String msg = formatMessage(messageFormat, args);
        // A null pattern is logged as "Error..." so that every sink gets non-null text.
        msg = msg != null ? msg : "Error...";
        appendEntry("error", msg, ex);
        Crashlytics.log(msg);
        Crashlytics.logException(ex);
        AndroidUtils.writeErrorLog(ex, msg);
        Log.e("Corvid", msg, ex);
    }

    public static void logInfo(String messageFormat, Object... args) {
        String msg = formatMessage(messageFormat, args);
        // The leading space gives this tag the same five characters as "error".
        appendEntry(" info", msg, null);
        Log.i("Corvid", msg);
    }

    public static void logIgnored(Throwable ex) {
        // getMessage may be null, and the entry then prints "null" as its text.
        String msg = ex.getMessage();
        appendEntry("ignore", msg, ex);
        Crashlytics.log(msg);
        Log.i("Corvid", "Ignoring...", ex);
    }

    public static void exportLogToFile() {
        // The Connectable's addListener receives the report TextBuilder from SyncCentral and
        // writes it, followed by every kept entry, to the file. isConnected always reports true.
        SyncCentral.sendDebugReportTo(new Connectable() {
            @Override
            public void addListener(TextBuilder text) {
                text.builder.append("Android Log");
                // Any IOException, including one from opening the file in the app directory, ends
                // the export with nothing reported.
                try {
                    File external = Environment.getExternalStorageDirectory();
                    File dir = new File(external, SyncConstants.APP_NAME);
                    File file = new File(dir, "log_" + DateUtils2.formatFileStamp(System.currentTimeMillis()) + ".txt");
                    file.delete();
                    FileWriter writer = new FileWriter(file);
                    BufferedWriter bw = new BufferedWriter(writer);
                    PrintWriter pw = new PrintWriter(bw);
                    pw.write(text.build());
                    // Iterates a snapshot, so appends during the write neither wait on the lock
                    // nor disturb the loop.
                    for (LogEntry entry : AppLogger.snapshotEntries()) {
                        StringBuilder sb1 = new StringBuilder(200);
                        entry.appendTo(sb1);
                        pw.write(sb1.toString());
                    }
                    pw.flush();
                    bw.flush();
                    writer.flush();
                    writer.close();
                } catch (IOException ex) {
                    // ignore
                }
            }

            @Override
            public boolean isConnected() {
                return true;
            }
        });
    }

    /**
     * Always returns true.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * A soft check: a call off the main thread is logged with its stack, not thrown (callers such
     * as SyncCentral.connectNetwork post their work to the main thread themselves).
     */
    public static void assertMainThread() {
        if (android.os.Looper.getMainLooper().getThread() != Thread.currentThread()) {
            logIgnored(new IllegalStateException("Not on the main thread"));
        }
    }
}
