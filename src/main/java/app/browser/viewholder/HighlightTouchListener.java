/*
 * Darkens the header photo while a finger is down on it. It restores the photo on release, on
 * cancel, or once the finger moves outside the bounds recorded at press time. It returns false for
 * every event, so the view's own click handling still receives the touch.
 */
package app.browser.viewholder;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class HighlightTouchListener implements View.OnTouchListener {

    public final HeaderViewHolder owner;
    public HighlightTouchListener(HeaderViewHolder owner) {this.owner = owner;}

    public Rect rect;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Lays black at alpha 50 of 255, about a fifth, over the image.
            owner.profilePhoto.setColorFilter(Color.argb(50, 0, 0, 0));
            // The bounds are in the parent's coordinates, so the MOVE branch adds the view's left
            // and top to the event's view-local position. For a view at left 100 and width 80,
            // right is 180, so a touch at x 90 maps to 190, which is outside and clears the tint.
            // The MOVE branch reads this rect, so it relies on a DOWN having been seen first.
            rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        }


        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A fully transparent filter leaves the image as drawn.
            owner.profilePhoto.setColorFilter(Color.argb(0, 0, 0, 0));
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
            {
                owner.profilePhoto.setColorFilter(Color.argb(0, 0, 0, 0));
            }
        }

        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            owner.profilePhoto.setColorFilter(Color.argb(0, 0, 0, 0));
        }

        return false;
    }
}
