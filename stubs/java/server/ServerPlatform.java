/*
 * Answers the app's platform calls for a server run outside Android; every log call ends in the
 * three-argument logError, which prints the formatted message to standard error and then any stack
 * trace.
 */
package server;

import app.sync.model.TableBridge;

import java.util.Base64;

/**
 * Stand-in server (not part of the app): the platform object when the loopback server runs on its
 * own, outside Android. The app's DTO classes read their debug switches from the platform object
 * (ActivityLauncher.jsonLogger); this one has them off, writes errors to the console and encodes
 * Base64 with the JDK. The server has no clipboard, shows no dates and measures no distances.
 */
public class ServerPlatform extends TableBridge {

    @Override
    public int parseColor(String color) {
        // "#RRGGBB" is opaque; "#AARRGGBB" carries its alpha.
        long value = Long.parseLong(color.substring(1), 16);
        return (int) (color.length() == 7 ? value | 0xFF000000L : value);
    }

    @Override
    public float distanceBetween(double fromLat, double fromLng, double toLat, double toLng) {
        throw new UnsupportedOperationException("the server measures no distances");
    }

    @Override
    public String encodeBase64(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    @Override
    public byte[] decodeBase64(String text) {
        return text == null ? null : Base64.getMimeDecoder().decode(text);
    }

    @Override
    public void setClipboard(String text) {
        throw new UnsupportedOperationException("the server has no clipboard");
    }

    @Override
    public String formatRelativeTime(long millis) {
        throw new UnsupportedOperationException("the server shows no dates");
    }

    /**
     * The server reaches no endpoints, so there is nothing to prepare.
     */
    @Override
    public void ensureReady() {
    }

    @Override
    public String newRandomToken() {
        byte[] bytes = new byte[16];
        new java.security.SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public void logError(Throwable ex, String messageFormat, Object... args) {
        System.err.println(String.format(messageFormat == null ? "%s" : messageFormat, args == null ? new Object[]{null} : args));
        if (ex != null) {
            ex.printStackTrace();
        }
    }

    @Override
    public void logError(String messageFormat, Object... args) {
        logError(null, messageFormat, args);
    }

    @Override
    public void logException(Exception ex) {
        logError(ex, "%s", ex.getMessage());
    }

    @Override
    public void logCrashlytics(String messageFormat, Object... args) {
        logError(null, messageFormat, args);
    }
}
