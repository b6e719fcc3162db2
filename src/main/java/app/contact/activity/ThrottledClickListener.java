/*
 * Base click listener that adjusts the clicked view's enabled state before passing the click to
 * onClicked. The constructor with no arguments sets enabled to true, so subclasses built that way
 * always go through AndroidUtils.disableViewTemporarily.
 */
package app.contact.activity;

import android.view.View;

import app.ui.AndroidUtils;

public abstract class ThrottledClickListener implements View.OnClickListener {
    // true: disable the view briefly on click; false: re-enable it
    public final boolean enabled;

    public ThrottledClickListener() {
        enabled = true;
    }

    @Override
    public final void onClick(View view) {
        if(enabled) {
            AndroidUtils.disableViewTemporarily(view);
        } else {
            view.setEnabled(true);
        }
        onClicked(view);
    }

    public ThrottledClickListener(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void onClicked(View view);
}
