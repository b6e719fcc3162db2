/*
 * Keeps the stored Firebase auth token record in step with the instance id. On a token refresh it
 * clears the stored token, records a fixed version and the current time, then sends a
 * FirebaseAuthTokenRpc through RpcManager. needsTokenUpload reads the same three preferences to
 * decide whether the token must be sent again. The version and time written in onTokenRefresh must
 * agree with the checks in needsTokenUpload.
 */
package com.lorvalix.service.notification;

import app.sync.model.SyncConstants;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.ui.util.PreferenceStore;
import app.sync.request.FirebaseAuthTokenRpc;
import app.sync.request.RpcManager;
import app.util.Utils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FbInstanceIdService extends FirebaseInstanceIdService {

    // Token refresh callback of the Firebase instance id service.
    @Override
    public void onTokenRefresh() {
        AppLogger.isEnabled();
        AppLogger.logInfo("FbInstanceIdService.onTokenRefresh");

        PreferenceStore prefStore = ActivityLauncher.getPrefStore();
        // A refresh acts only after a token has already been stored once; before that the callback
        // returns without touching preferences or sending anything.
        if (prefStore.getString2("PrefFirebaseAuthToken") == null) {
            return;
        }

        prefStore = ActivityLauncher.getPrefStore();
        // Clearing the token makes needsTokenUpload report stale until the RPC below stores a new
        // one.
        prefStore.putStringCommit("PrefFirebaseAuthToken", null);
        // The version written here must equal the one needsTokenUpload compares against, or every
        // token reads as stale.
        prefStore.putInt2("PrefFirebaseAuthVersion", 526);
        // Stamping the time restarts the one-day window that needsTokenUpload checks.
        prefStore.putLong2("PrefFirebaseAuthTime", System.currentTimeMillis());

        long requestId = RpcManager.allocateId();
        FirebaseAuthTokenRpc rpc = new FirebaseAuthTokenRpc(requestId);
        rpc.send();
    }

    /**
     * Returns true at the first failed check: the token is missing, the version differs, no time
     * is stored, the time is older than ONE_DAY, or the token differs from the live Firebase
     * token. For example, a matching token stored 25 hours ago is reported as needing upload.
     */
    public static boolean needsTokenUpload() {
        PreferenceStore prefStore = ActivityLauncher.getPrefStore();

        String token = prefStore.getString2("PrefFirebaseAuthToken");
        if (token == null) {
            return true;
        }
        int version = prefStore.getInt2("PrefFirebaseAuthVersion");
        if (version != 526) {
            return true;
        }
        long authTime = prefStore.getLongOrZero("PrefFirebaseAuthTime");
        // A zero time means no time was ever stored, so the token counts as stale.
        if (authTime == 0) {
            return true;
        }
        if ((System.currentTimeMillis() - prefStore.getLongOrZero("PrefFirebaseAuthTime")) > SyncConstants.ONE_DAY) {
            return true;
        }
        // Catches a token that Firebase rotated without this service storing the new value.
        if (!Utils.equalsSafe(token, FirebaseInstanceId.getInstance().getToken())) {
            return true;
        }
        return false;
    }
}
