/*
 * Declares the platform calls that form and field code needs: error logging, colour parsing and
 * Base64 decoding.
 */
package app.ui.platform;

/**
 * The platform object as the web form and field classes use it.
 */
public interface AppLogger {

    void logError(Throwable ex, String messageFormat, Object... args);

    int parseColor(String color);

    byte[] decodeBase64(String text);
}
