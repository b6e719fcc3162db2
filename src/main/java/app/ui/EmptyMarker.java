package app.ui;

/**
 * Marker type used to select a constructor.
 */
public class EmptyMarker {
}
