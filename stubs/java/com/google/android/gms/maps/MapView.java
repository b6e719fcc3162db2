package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the Maps SDK's MapView: a plain view that draws its GoogleMap (see GoogleMap).
 * A tap goes to the map's marker or map click listener; a drag pans the camera while gestures are
 * on. As with the real view, setClickable(false) leaves touches to the parent.
 */
public class MapView extends FrameLayout {
    final GoogleMap map;
    float downX;
    float downY;
    float lastX;
    float lastY;
    boolean panning;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(this);
        setWillNotDraw(false);
        setClickable(true);
    }

    /**
     * The saved state is ignored here, whereas the Maps SDK's MapView restores the map's state
     * from this bundle.
     */
    public void onCreate(Bundle savedInstanceState) {
        invalidate();
    }

    /** The map is handed over once the view's queue runs, as the real one is after loading. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // Only a one-finger drag and a tap are handled here, whereas the Maps SDK's view also
        // zooms by pinch and double tap and can rotate and tilt the map.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                panning = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!panning && map.uiSettings.gesturesEnabled && Math.hypot(x - downX, y - downY) > slop) {
                    panning = true;
                }
                if (panning) {
                    map.pan(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (panning) {
                    map.cameraMoved();
                } else {
                    map.tap(x, y);
                }
                return true;
            default:
                return true;
        }
    }
}
