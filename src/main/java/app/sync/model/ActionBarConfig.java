/*
 * Holds whether a screen's window action bar should be shown and applies that to an
 * AppCompatActivity's support action bar; OWN_TOOLBAR is the shared hiding setting.
 */
package app.sync.model;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * How a screen sets up the window's own action bar. Screens that draw their own toolbar hide it;
 * a screen without a config keeps the bar its theme gives.
 */
public class ActionBarConfig {

    public static final ActionBarConfig OWN_TOOLBAR = new ActionBarConfig(false);

    public final boolean showWindowBar;

    public ActionBarConfig(boolean showWindowBar) {
        this.showWindowBar = showWindowBar;
    }

    public void applyTo(AppCompatActivity activity) {
        ActionBar bar = activity.getSupportActionBar();
        // A theme without an action bar gives null here, so there is nothing to show or hide.
        if (bar == null) {
            return;
        }
        if (showWindowBar) {
            bar.show();
        } else {
            bar.hide();
        }
    }
}
