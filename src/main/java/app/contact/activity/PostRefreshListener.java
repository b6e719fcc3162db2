/*
 * Button handler that closes the activity's alert dialog and, outside the main screen, opens a
 * deep link with no link string.
 */
package app.contact.activity;

import android.content.DialogInterface;

import com.lorvalix.view.main.MainActivity;

import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

public class PostRefreshListener implements DialogInterface.OnClickListener {
    public final ActionBarActivityBase activity;

    public PostRefreshListener(ActionBarActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Runnable postDelayed = new Runnable() {
            @Override
            public void run() {
                activity.dismissAlertDialog();
            }
        };
        // Posting queues the dismissal on the main handler, so it runs after this click callback
        // returns rather than during it.
        AndroidUtils.mainHandler.post(postDelayed);
        // not for main activity
        if (!(activity instanceof MainActivity)) {
            // Any activity here other than MainActivity must be a PermissionActivity, or the cast
            // throws.
            ActivityLauncher.openDeepLink((PermissionActivity) activity, (String) null);
        }
    }
}
