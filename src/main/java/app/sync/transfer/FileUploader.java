/*
 * upload checks the local file against serverSize, then opens a POST to the endpoint Endpoints
 * picks for the folder and name. It skips the bytes the server already holds, streams the rest and
 * maps the response code to a status string. The volatile fields let another thread see the state
 * and close the file or connection through closeQuietly, which also runs at the end of every
 * upload. finished becomes true only on a 200 answer.
 */
package app.sync.transfer;

import app.endpoint.Endpoints;
import app.endpoint.HostPort;
import app.net.io.TlsSocketFactory;
import app.ui.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends one file to its media host: a POST of the file's bytes to "v1/upload", from the offset the
 * server already holds (the size from the upload permit, 0 for a new file). The host answers 200
 * once the file is complete; 406 and 413 refuse the file.
 */
public class FileUploader {

    public interface UploadListener {
        void updateProgress(String key, int progress);
    }

    public final String key;
    public final File file;
    public final String folder;
    public final String name;
    public final long serverSize;
    public final UploadListener listener;

    public volatile boolean finished;
    public volatile boolean cancelled;

    public volatile HttpURLConnection connection;
    public volatile InputStream input;

    public FileUploader(String key, File file, String folder, String name, long serverSize, UploadListener listener) {
        this.key = key;
        this.file = file;
        this.folder = folder;
        this.name = name;
        this.serverSize = serverSize;
        this.listener = listener;
    }

    /**
     * Returns "success", "cancel" (cancelled, or the host could not be reached) or "dropped" (the
     * file is gone locally, shorter than the server's copy, or refused by the host).
     */
    public String upload() {
        try {
            if (this.cancelled) {
                return "cancel";
            }
            // File.length gives 0 for a missing file, so existence is checked as well. A local
            // file shorter than the server's copy cannot be resumed.
            long length = this.file.length();
            if (!this.file.exists() || length < this.serverSize) {
                return "dropped";
            }

            HostPort host = Endpoints.endpointFor(this.folder, this.name, true).endpoint;
            // The query values are form-encoded, and the offset tells the host where the body
            // starts in the file.
            String path = "v1/upload?folder=" + URLEncoder.encode(this.folder, "UTF-8")
                    + "&name=" + URLEncoder.encode(this.name, "UTF-8")
                    + "&offset=" + this.serverSize;
            HttpURLConnection connection = (HttpURLConnection) new URL(host.resolveUrl(path)).openConnection();
            this.connection = connection;
            // When the endpoint reports itself secure, the connection is cast to
            // HttpsURLConnection to install the app's socket factory.
            if (host.isSecure()) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(TlsSocketFactory.getInstance());
            }
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            long remaining = length - this.serverSize;
            // Fixed-length mode streams the body without buffering it, and the body must be
            // exactly length minus serverSize bytes; for example, 100000 local bytes with 40000 on
            // the server send 60000.
            connection.setFixedLengthStreamingMode(remaining);

            InputStream in = new FileInputStream(this.file);
            this.input = in;
            try {
                long skipped = 0;
                // skip may return fewer bytes than asked, so it loops. A result of zero or less
                // means the file ended early, and the file is dropped.
                while (skipped < this.serverSize) {
                    long n = in.skip(this.serverSize - skipped);
                    if (n <= 0) {
                        return "dropped";
                    }
                    skipped += n;
                }
                OutputStream out = connection.getOutputStream();
                byte[] buffer = new byte[8 * 1024];
                // Counting starts at the server offset so percentages cover the whole file; in the
                // example above, the first 8192 bytes bring sent to 48192 of 100000, which gives
                // 48.
                long sent = this.serverSize;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (this.cancelled) {
                        return "cancel";
                    }
                    out.write(buffer, 0, n);
                    sent += n;
                    // The zero-length guard keeps the division from dividing by zero.
                    int percent = length == 0 ? 100 : (int) (sent * 100 / length);
                    if (percent != lastPercent && this.listener != null) {
                        lastPercent = percent;
                        this.listener.updateProgress(this.key, percent);
                    }
                }
                // Closing the body before asking for the response code completes the request.
                out.close();
            } finally {
                in.close();
            }

            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                this.finished = true;
                if (this.listener != null) {
                    // This is reported even when the loop already reached 100, so the listener may
                    // hear 100 twice.
                    this.listener.updateProgress(this.key, 100);
                }
                return "success";
            }
            // Only 406 and 413 drop the file; any other status is logged and returned as "cancel".
            if (status == 406 || status == 413) {
                return "dropped";
            }
            AppLogger.logInfo("FileUploader.upload, key = %s, status = %s", this.key, status);
            return "cancel";
        } catch (Exception e) {
            // Cancelling works by closing the stream or connection, which makes the transfer
            // throw, so those failures are not logged.
            if (!this.cancelled) {
                AppLogger.logError(e, "FileUploader.upload, key = %s", this.key);
            }
            return "cancel";
        } finally {
            // Runs on every exit, so the file and the connection are closed whenever upload
            // returns.
            closeQuietly();
        }
    }

    /**
     * Closes the file and the connection; a transfer blocked on either fails at once.
     */
    public void closeQuietly() {
        // The fields are copied to locals because another thread may call this at the same time. A
        // missing stream or connection is skipped, and a failed close is ignored.
        InputStream in = this.input;
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        HttpURLConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }
}
