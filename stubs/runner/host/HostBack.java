/*
 * Sends the back key to the activity's own finish() under Robolectric.
 */
package host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The back key for the host runner (not part of the app): a device ends the activity above the
 * task's root through the activity's own finish() (the system asks it to finish after its
 * transition). Robolectric's activity shadow only marks the activity finished, so a screen that
 * clears its state in finish() (the gallery's album loader, the media browser's store) kept it.
 */
@Implements(Activity.class)
public class HostBack extends ShadowActivity {
    @RealObject
    Activity activity;

    @Implementation
    protected void onBackPressed() {
        activity.finish();
    }
}
