/*
 * Gives touch feedback on the profile photo of a ProfileViewHolder. A press tints the photo and
 * records the view's bounds. Moving out of those bounds clears the tint, and so do release and
 * cancel.
 */
package app.browser.viewholder;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dims the profile photo while a finger is down on it and clears the dim on release, cancel or
 * when the finger leaves the view.
 */
public class ProfilePhotoTouchListener implements View.OnTouchListener {

    public final ProfileViewHolder owner;
    public Rect rect;

    public ProfilePhotoTouchListener(ProfileViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Alpha 50 of 255 lays black over the photo at about a fifth opacity.
                owner.photoView.setColorFilter(Color.argb(50, 0, 0, 0));
                // The bounds are in the parent's coordinates, matching the touch point converted
                // below.
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                break;
            case MotionEvent.ACTION_MOVE:
                // Event coordinates are relative to the view, so adding its left and top puts them
                // in the same coordinates as rect. Once cleared, the tint stays off if the finger
                // comes back; only a new press sets it again.
                if (rect != null && !rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    owner.photoView.setColorFilter(Color.argb(0, 0, 0, 0));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                owner.photoView.setColorFilter(Color.argb(0, 0, 0, 0));
                break;
        }
        // The event is left unconsumed so the click listeners still fire.
        return false;
    }
}
