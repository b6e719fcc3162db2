/*
 * Declares the platform calls that poll code needs: error logging and making a new session store.
 */
package app.ui.service;

import app.form.logic.Tagged;

/**
 * The platform object as the poll classes use it.
 */
public interface AppServices {

    void logError(Throwable ex, String messageFormat, Object... args);

    Tagged newSessionStore();
}
