/*
 * Button handler that starts DebugDashboardActivity from the stored activity. It ignores which
 * button was pressed and does not dismiss the dialog itself.
 */
package app.contact.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorvalix.view.debug.DebugDashboardActivity;

// Positive-button handler that opens the debug dashboard
public class DebugDashboardListener implements DialogInterface.OnClickListener {
    public final ActionBarActivityBase activity;

    public DebugDashboardListener(ActionBarActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, DebugDashboardActivity.class));
    }
}
