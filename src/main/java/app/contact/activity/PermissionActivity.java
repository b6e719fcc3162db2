/*
 * Base activity that gives each instance an id from RpcManager's allocator, applies an action bar
 * configuration after creation, and handles runtime permissions. requestBasePermissions asks only
 * for the permissions still missing for a request code. The result callback records in the device
 * prefs which denied permissions may no longer be asked for, clears that mark once a permission is
 * granted, and hands the denied set to onPermissionsHandled. Work kept in pendingRequests is run
 * with resumeRequest when the answer allows.
 */
package app.contact.activity;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

import app.sync.model.ActionBarConfig;
import app.sync.request.RpcManager;
import app.ui.util.ActivityLauncher;
import app.ui.util.DevicePrefs;

import java.util.HashSet;
import java.util.Set;

/**
 * Root of every screen: gives each activity instance its own id and runs the runtime permission
 * requests, reporting the denied permissions to onPermissionsHandled.
 */
@SuppressLint("Registered")
public class PermissionActivity extends AppCompatActivity {

    /**
     * Taken from the same counter as the RPC caller ids, so a result addressed to a background
     * call can never match an activity.
     */
    public final long activityId = RpcManager.allocateId();

    /**
     * Work that waits for a permission answer, by request code; resumeRequest runs it once granted.
     */
    public final SparseArray<Runnable> pendingRequests = new SparseArray<>();

    public long getActivityId() {
        return activityId;
    }

    /**
     * Window action bar set-up for this screen; null leaves the theme's action bar as it is.
     */
    public ActionBarConfig getActionBarConfig() {
        return ActionBarConfig.OWN_TOOLBAR;
    }

    /**
     * Applied once the screen's own onCreate has run: asking for the action bar installs the
     * window decor, after which a screen can no longer request window features.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBarConfig config = getActionBarConfig();
        if (config != null) {
            config.applyTo(this);
        }
    }

    /**
     * Closes the screen the way the screen chooses; by default it just finishes.
     */
    public void onCloseAction() {
        finish();
    }

    /**
     * Returns true when every permission the request code needs is already granted. Otherwise
     * Android is asked for the missing ones and false is returned; the answer arrives later in
     * onPermissionsHandled with the same request code.
     */
    public boolean requestBasePermissions(int requestCode) {
        // For example, if the code needs camera and storage and only camera is granted, only
        // storage is requested. With nothing missing, no dialog is shown.
        String[] missing = ActivityLauncher.getMissingPermissions(this, ActivityLauncher.permissionsFor(requestCode));
        if (missing.length == 0) {
            return true;
        }
        ActivityCompat.requestPermissions(this, missing, requestCode);
        return false;
    }

    /**
     * Also receives the requests made straight through ActivityCompat by subclasses. A denied
     * permission that Android will no longer ask for is marked in the device prefs, where
     * PermissionDialog reads it to offer the settings screen instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length == 0) {
            // Cancelled before anything was asked (as when another request is still open): not a
            // grant, so nothing is reported and the parked work is dropped.
            pendingRequests.remove(requestCode);
            return;
        }
        Set<String> denied = new HashSet<>();
        // The per-permission mark is stored under the key syncKey builds from the permission name,
        // so a grant and a denial of the same permission touch the same entry.
        DevicePrefs prefs = ActivityLauncher.getPollStore();
        for (int i = 0; i < permissions.length; i++) {
            // A request cancelled by the system comes back with no results; every permission in
            // it then counts as denied.
            boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                // A grant clears any earlier never-ask mark, so a permission re-enabled in system
                // settings is asked for normally again.
                prefs.remove2(prefs.syncKey(permissions[i]));
            } else {
                denied.add(permissions[i]);
                // After a denial, shouldShowRequestPermissionRationale is false only when the user
                // chose not to be asked again or policy forbids the permission, so that is when
                // the mark is set.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    prefs.putBoolean2(prefs.syncKey(permissions[i]), true);
                }
            }
        }
        // Called even when everything was granted, then with an empty set. Subclasses that
        // override it should call super so that parked work is dropped on denial.
        onPermissionsHandled(requestCode, denied);
    }

    /**
     * Called with the permissions still denied after a request; an empty set means all were
     * granted. Work parked for the request code is dropped when anything was denied.
     */
    public void onPermissionsHandled(int requestCode, Set<String> denied) {
        if (!denied.isEmpty()) {
            // On a full grant the work stays parked until resumeRequest runs it.
            pendingRequests.remove(requestCode);
        }
    }

    /**
     * Runs the work that was parked for the request code while its permissions were asked for.
     */
    public void resumeRequest(int requestCode) {
        Runnable pending = pendingRequests.get(requestCode);
        // Removed before running, so the work runs at most once even if it parks itself again
        // under the same request code.
        pendingRequests.remove(requestCode);
        if (pending != null) {
            pending.run();
        }
    }
}
