/*
 * Sends blocking POST requests over HttpURLConnection and returns the reply as bytes, a
 * JsonObject, text or a DataInput, depending on the entry point. Each helper builds the URL and
 * body and calls sendPost. sendPost checks connectivity, writes the body, reads the reply through
 * readResponse and throws HttpException for any status other than 200. requestWithTiming and the
 * JSON helpers also time each call into an HttpMetric keyed by the URI.
 */
package app.http;

import android.webkit.URLUtil;

import app.binary.PacketBuilder;
import app.endpoint.EndpointRef;
import app.endpoint.HostPort;
import app.client.sync2.metrics.HttpMetric;
import app.client.sync2.metrics.Metrics;
import app.net.io.BufferPool;
import app.net.io.TlsSocketFactory;
import app.serialization.JsonObject;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

import com.crashlytics.android.Crashlytics;
import com.lorvalix.service.network.rpc.HttpException;

import contact.DataInput;
import contact.ProtocolMarker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class HttpClient {

    /**
     * Written in place of a null request body, giving a Content-Length of 0.
     */
    public static final byte[] EMPTY_BODY = new byte[0];

    static {
        // Runs once at class load and sets a process-wide property, so it affects every
        // HttpURLConnection in the app, not only these.
        System.setProperty("http.keepAlive", "true");
    }

    /**
     * postParams is appended verbatim, so it must carry its own '?' and encoding. A thrown
     * HttpException is kept before rethrowing so the finally block records the call as failed.
     * uploadRequest wraps its other exceptions as HttpException, so those count as failures too.
     */
    public static DataInput requestWithTiming(EndpointRef endpointRef, String uri, String postParams, ProtocolMarker requestBuilder) throws HttpException {
        HttpException exception = null;
        HttpMetric metric = Metrics.httpMetric(uri);
        long start = System.currentTimeMillis();
        try {
            return uploadRequest(endpointRef, (postParams != null) ? (uri + postParams) : uri, requestBuilder);
        } catch (HttpException e) {
            exception = e;
            throw exception;
        } finally {
            long elapsed = System.currentTimeMillis() - start;
            metric.record(elapsed, exception == null);
        }
    }

    /**
     * Posts jsonRequest as UTF-8 with a 20000 ms connect and read timeout, then parses the reply.
     * An empty body reaches here as null and is returned as null. Other errors, such as a
     * malformed URL or an unparseable reply, are logged, wrapped and recorded as failures.
     */
    public static JsonObject postJson(String URI, String jsonRequest) {
        HttpException exception = null;
        HttpMetric metric = Metrics.httpMetric(URI);
        long start = System.currentTimeMillis();
        try {
            boolean isHttps = URLUtil.isHttpsUrl(URI);
            byte[] requestBody = TextUtils2.utf8Bytes(jsonRequest);
            byte[] response = sendPost(new URL(URI), isHttps, 20000, "application/json; charset=UTF-8", requestBody);

            if (response != null) {
                return new JsonObject(TextUtils2.decodeUtf8(response));
            } else {
                return null;
            }
        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            AppLogger.logError(e, "url = %s", URI);
            exception = new HttpException(e);
            throw exception;
        } finally {
            long elapsed = System.currentTimeMillis() - start;
            metric.record(elapsed, exception == null);
        }
    }

    /**
     * Same request as postJson, but returns the decoded text unparsed, so replies that are not
     * JSON can still be read.
     */
    public static String postJsonText(String URI, String jsonRequest) {
        HttpException exception = null;
        HttpMetric metric = Metrics.httpMetric(URI);
        long start = System.currentTimeMillis();
        try {
            boolean isHttps = URLUtil.isHttpsUrl(URI);
            byte[] requestBody = TextUtils2.utf8Bytes(jsonRequest);
            byte[] response = sendPost(new URL(URI), isHttps, 20000, "application/json; charset=UTF-8", requestBody);

            if (response != null) {
                return TextUtils2.decodeUtf8(response);
            } else {
                return null;
            }
        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            AppLogger.logError(e, "url = %s", URI);
            exception = new HttpException(e);
            throw exception;
        } finally {
            long elapsed = System.currentTimeMillis() - start;
            metric.record(elapsed, exception == null);
        }
    }

    /**
     * Like postJson, but with a caller-chosen Content-Type; the body is still UTF-8 text.
     */
    public static JsonObject postToUrl(String URI, String contentType, String jsonRequest) {
        HttpException exception = null;
        HttpMetric metric = Metrics.httpMetric(URI);
        long start = System.currentTimeMillis();
        try {
            boolean isHttps = URLUtil.isHttpsUrl(URI);
            byte[] requestBody = TextUtils2.utf8Bytes(jsonRequest);
            byte[] response = sendPost(new URL(URI), isHttps, 20000, contentType, requestBody);

            if (response != null) {
                return new JsonObject(TextUtils2.decodeUtf8(response));
            } else {
                return null;
            }
        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            AppLogger.logError(e, "url = %s", URI);
            exception = new HttpException(e);
            throw exception;
        } finally {
            long elapsed = System.currentTimeMillis() - start;
            metric.record(elapsed, exception == null);
        }
    }

    /**
     * A non-null requestBuilder must be a PacketBuilder; the cast runs before the try block, so a
     * failure there is not wrapped. A null builder sends an empty body. The endpoint resolves the
     * relative uri, and its isSecure flag, not the URL scheme, decides whether TLS setup runs.
     */
    public static DataInput uploadRequest(EndpointRef endpointRef, String uri, ProtocolMarker requestBuilder) {
        byte[] request = (requestBuilder == null) ? null : ((PacketBuilder) requestBuilder).toBytes();
        try {
            HostPort endpoint = endpointRef.endpoint;
            String URI = endpoint.resolveUrl(uri);
            byte[] response = sendPost(new URL(URI), endpoint.isSecure(), 20000, "application/octet-stream", request);

            if (response != null) {
                return ActivityLauncher.readBuffer(response);
            } else {
                return null;
            }
        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            // Percent signs are doubled because logError takes a format string, and escapes such
            // as %20 would otherwise be read as format specifiers.
            AppLogger.logError(e, "uri = %s", uri.replace("%", "%%"));
            throw new HttpException(e);
        }
    }

    /**
     * Fails with HttpException before opening anything when no network is reported. Returns the
     * reply body, or null when it is empty. The connection is disconnected in finally, including
     * when a non-200 status throws.
     */
    public static byte[] sendPost(URL url, boolean isHttps, int timeout, String contentType, byte[] requestBody) throws IOException, GeneralSecurityException {
        if (!AndroidUtils.isNetworkAvailable()) {
            throw new HttpException("Network not connected");
        }

        long start = System.currentTimeMillis();

        HttpURLConnection connection = null;
        OutputStream outputStream;
        int response;

        byte[] data;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("Cache-Control", "private, no-cache, no-store");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Accept-Encoding", "gzip");

            // The cast only succeeds for https URLs, so isHttps must match the URL scheme.
            if (isHttps) {
                HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
                sslConnection.setSSLSocketFactory(TlsSocketFactory.getInstance());
            }

            byte[] body = (requestBody != null) ? requestBody : EMPTY_BODY;
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));

            outputStream = null;
            try {
                outputStream = connection.getOutputStream();
                outputStream.write(body);
                outputStream.flush();
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }

            // The body is read before the status check so that HttpException carries both the
            // status code and whatever the server sent.
            response = connection.getResponseCode();
            data = readResponse(response, connection);
            if (response != HttpURLConnection.HTTP_OK) {
                throw new HttpException(response, data);
            }

            // Diagnostic only: failures here, such as a non-numeric header, are swallowed so they
            // cannot fail a request that already returned 200.
            try {
                String syncHeader = connection.getHeaderField("sync-header");
                if (syncHeader != null) {
                    long end = System.currentTimeMillis();
                    long serverTime = Long.parseLong(syncHeader);
                    long elapsed = end - start;
                    // Reported when the measured time exceeds the header value by more than 8000.
                    // For example, 10000 ms elapsed against a header of 1500 gives 8500, which is
                    // logged with the user id and URL.
                    if ((elapsed - serverTime) > 8000) {
                        Crashlytics.log("API Time: " + elapsed + " ServerTime: " + serverTime);
                        Crashlytics.logException(new Exception("SingleId: " +
                                ActivityLauncher.getSingleUserId() + "API: " + url.toString()));

                    }
                }
            } catch (Exception ignored) {
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return data;
    }

    /**
     * Returns null when the body is empty or when an error status has no error stream. Bytes are
     * copied one at a time into 8 KiB chunks taken from BufferPool. The finally block closes the
     * stream and returns every borrowed chunk, whether reading succeeds or throws.
     */
    public static byte[] readResponse(int response, HttpURLConnection connection) throws java.io.IOException {
        InputStream inputStream = null;
        List<byte[]> buffers = null;
        int totalLength = 0;
        byte[] bytes = null;
        int j = 0;
        try {
            // Statuses of 400 and above are read from the error stream, since getInputStream
            // throws for them.
            if (response >= HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = connection.getErrorStream();
                if (inputStream == null) {
                    return null;
                }
            } else {
                inputStream = connection.getInputStream();
            }
            String encoding = connection.getContentEncoding();
            if ("gzip".equalsIgnoreCase(encoding)) {
                inputStream = new GZIPInputStream(inputStream);
            }

            // Each outer pass fills one chunk from index 0; reaching 8192 nulls bytes so the next
            // byte borrows a new chunk. A chunk is taken only after a byte arrives, so a body of
            // exactly 8192 bytes uses one chunk.
            for (;;) {
                int i = 0;
                int b;
                while (true) {
                    b = inputStream.read();
                    if (b == -1) {
                        break;
                    }
                    totalLength++;
                    if (buffers == null) {
                        buffers = new ArrayList<>(1);
                    }
                    if (bytes == null) {
                        bytes = BufferPool.take(8 * 1024);
                        buffers.add(bytes);
                    }
                    bytes[i] = (byte) b;
                    i++;
                    if (i == 8 * 1024) {
                        bytes = null;
                        break;
                    }
                }
                if (b == -1) {
                    break;
                }
            }

            if (buffers == null) {
                return null;
            }

            // Byte j sits in chunk j / 8192 at offset j % 8192. With 20000 bytes, byte 10000 comes
            // from chunk 1 at offset 1808, and the last chunk holds 3616 bytes.
            byte[] result = new byte[totalLength];
            int n  = totalLength;
            while (j < n) {
                result[j] = buffers.get(j / (8 * 1024))[j % (8 * 1024)];
                j++;
            }

            return result;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (buffers != null) {
                for (byte[] buffer : buffers) {
                    BufferPool.release(buffer);
                }
            }
        }
    }
}
