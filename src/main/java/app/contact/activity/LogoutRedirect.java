/*
 * Runnable that clears ActivityLauncher's caches before starting RegisterActivity from the stored
 * activity.
 */
package app.contact.activity;

import android.content.Intent;

import com.lorvalix.view.login.RegisterActivity;

import app.ui.util.ActivityLauncher;

// return the user to the registration screen
public final class LogoutRedirect implements Runnable {
    public final ActionBarActivityBase activity;

    public LogoutRedirect(ActionBarActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ActivityLauncher.clearCaches();
        Intent intent = new Intent(activity, RegisterActivity.class);
        // NEW_TASK together with CLEAR_TASK makes RegisterActivity the root of a fresh task and
        // drops the existing back stack; finish then ends this activity as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();;
    }
}
