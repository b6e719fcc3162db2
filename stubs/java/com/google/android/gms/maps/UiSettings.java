package com.google.android.gms.maps;

/**
 * Stand-in for the Maps SDK's UiSettings. Gestures (dragging the map) can be switched off; the
 * stand-in draws no map toolbar, so the toolbar switch only records the wish.
 */
public final class UiSettings {
    boolean gesturesEnabled = true;
    boolean mapToolbarEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        // Only dragging reads this here, whereas in the Maps SDK it also switches the zoom, tilt
        // and rotate gestures.
        gesturesEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
