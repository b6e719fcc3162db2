/*
 * Abstract logging base that forwards every error and crash report to AppLogger's static methods.
 * The two message-only variants pass a fixed label naming the method, so reports from each can be
 * told apart. The featureEnabled flag is kept here for other code to read.
 */
package app.client.log;

import app.ui.AppLogger;

/**
 * Logging face of the platform object. Errors go to AppLogger; featureEnabled turns on the detailed
 * field dumps the DTO classes write into their descriptions.
 */
public abstract class JsonLogger {

    /**
     * Starts false, and nothing in this class reads it.
     */
    public boolean featureEnabled;

    public void logError(Throwable ex, String messageFormat, Object... args) {
        AppLogger.logError(ex, messageFormat, args);
    }

    /**
     * For messages that carry no throwable of their own; a new exception marks where it was logged.
     */
    public void logError(String messageFormat, Object... args) {
        AppLogger.logErrorWithMessage("JsonLogger.logError", messageFormat, args);
    }

    public void logException(Exception ex) {
        // The message is passed as an argument, so a '%' in it is not read as a format.
        AppLogger.logError(ex, "%s", ex.getMessage());
    }

    /**
     * Reports a non-fatal condition to the crash reporter with the stack of the caller.
     */
    public void logCrashlytics(String messageFormat, Object... args) {
        AppLogger.logErrorWithMessage("JsonLogger.logCrashlytics", messageFormat, args);
    }
}
