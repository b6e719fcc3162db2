/*
 * Adds a public verbose flag to JsonLogger; the flag starts false.
 */
package app.debug.config;

import app.client.log.JsonLogger;

/**
 * Debug switches of the platform object; verbose turns on the long dumps of the web DTOs.
 */
public abstract class DebugConfig extends JsonLogger {

    public boolean verbose;
}
