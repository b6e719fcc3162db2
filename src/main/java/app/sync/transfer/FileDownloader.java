/*
 * A caller builds one downloader per file and calls fetch with a host and port. fetch streams into
 * the .part file, reports percentages through the listener and returns a status string. cancel may
 * run on another thread: it sets the volatile flag and disconnects the connection that fetch
 * publishes, so a blocked read fails and fetch reports "cancel". error keeps the last failure for
 * callers to inspect.
 */
package app.sync.transfer;

import app.net.io.TlsSocketFactory;
import app.ui.AppLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches one file from its media host with a GET of "folder/name". The bytes go to a ".part" file
 * beside the target, which is renamed only when the whole file has arrived, so a broken transfer
 * never leaves a truncated file in place. The media hosts serve TLS on port 443; any other port is
 * a plain host.
 */
public class FileDownloader {

    public interface DownloadListener {
        void updateProgress(String key, int percentage);
    }

    public final String key;
    public final File file;
    public final String folder;
    public final String name;
    /**
     * The expected length, or -1 when the caller does not know it.
     */
    public final long size;
    public final DownloadListener listener;

    /**
     * Written by cancel and read by fetch on another thread, hence volatile.
     */
    public volatile boolean cancelled;
    /**
     * Why the last fetch failed; a FileNotFoundException means the host no longer has the file.
     */
    public volatile Throwable error;

    /**
     * Published by fetch before it reads, so cancel can disconnect it in the middle of a transfer.
     */
    public volatile HttpURLConnection connection;

    public FileDownloader(String key, File file, String folder, String name, long size, DownloadListener listener) {
        this.key = key;
        this.file = file;
        this.folder = folder;
        this.name = name;
        this.size = size;
        this.listener = listener;
    }

    /**
     * Returns "success", "cancel", "not found" (the host has no such file) or "error".
     */
    public String fetch(String host, int port) {
        // Named for every call, and the outer finally deletes it on every exit. After a successful
        // rename it no longer exists, so that delete does nothing.
        File part = new File(this.file.getPath() + ".part");
        try {
            if (this.cancelled) {
                return "cancel";
            }
            String url = (port == 443 ? "https" : "http") + "://" + host + ":" + port + "/"
                    + encodePath(this.folder) + "/" + encodePath(this.name);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            this.connection = connection;
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(TlsSocketFactory.getInstance());
            }
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Connection", "Close");

            InputStream in;
            // HttpURLConnection throws FileNotFoundException from getInputStream on a 404 answer,
            // which keeps that case apart from the other failures caught further out.
            try {
                in = connection.getInputStream();
            } catch (FileNotFoundException e) {
                // The host answered 404: the file is gone there.
                this.error = e;
                // A cancel that disconnected the connection at this point is still reported as
                // "cancel", not "not found".
                return this.cancelled ? "cancel" : "not found";
            }
            // A known size wins. Otherwise the Content-Length header is used, which is -1 when
            // absent, and then no progress is reported.
            long total = this.size >= 0 ? this.size : connection.getContentLengthLong();
            File dir = this.file.getParentFile();
            // Parent folders are created before the .part file is opened, so a new target folder
            // does not make the open fail.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            long received = 0;
            OutputStream out;
            try {
                out = new FileOutputStream(part);
            } catch (FileNotFoundException e) {
                in.close();
                // Kept apart from a missing remote file, which callers treat differently.
                throw new IOException("Cannot write " + part, e);
            }
            try {
                byte[] buffer = new byte[8 * 1024];
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked once per buffer, so a cancel stops writing; the finally blocks then
                    // close both streams and delete the .part file.
                    if (this.cancelled) {
                        return "cancel";
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    if (total > 0 && this.listener != null) {
                        // The percentage is capped at 100 in case more bytes arrive than expected;
                        // for example, 4096 of 10000 bytes gives 40. The listener hears each value
                        // only once.
                        int percent = (int) Math.min(100, received * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            this.listener.updateProgress(this.key, percent);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Only a known size is checked; when the size is unknown, any length is accepted.
            if (this.size >= 0 && received != this.size) {
                throw new IOException("Expected " + this.size + " bytes, got " + received);
            }
            // This is evaluated as (target exists and its delete fails) or the rename fails. An
            // existing target is deleted first, since renameTo may not replace it.
            if (this.file.exists() && !this.file.delete() || !part.renameTo(this.file)) {
                throw new IOException("Cannot move " + part + " to " + this.file);
            }
            return "success";
        } catch (Exception e) {
            // The flag is read after the failure, so an exception caused by cancel's disconnect
            // returns "cancel" without being logged.
            this.error = e;
            if (this.cancelled) {
                return "cancel";
            }
            AppLogger.logError(e, "FileDownloader.fetch, key = %s", this.key);
            return "error";
        } finally {
            part.delete();
            HttpURLConnection connection = this.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * URLEncoder form-encodes, turning spaces into "+" and slashes into "%2F". This changes "+" to
     * "%20" and restores "/", so "a b/c" becomes "a%20b/c" and each slash stays a path separator.
     * A literal plus was already encoded as "%2B" and survives.
     */
    private static String encodePath(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%2F", "/");
    }

    public void cancel() {
        // The flag is set before disconnecting, so when the blocked read fails, fetch already sees
        // it.
        this.cancelled = true;
        HttpURLConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }
}
