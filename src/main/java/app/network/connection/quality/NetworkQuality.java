package app.network.connection.quality;

/**
 * How good the current connection is, as far as the device can tell.
 */
public enum NetworkQuality {
    EXCELLENT, GOOD, MODERATE, POOR, UNKNOWN
}
