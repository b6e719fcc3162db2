/*
 * Stores the install referrer delivered by the Play Store INSTALL_REFERRER broadcast under
 * PrefReferrerCode, skipping empty values and campaign-tagged ones.
 */
package com.lorvalix.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.ui.util.PreferenceStore;
import app.util.TextUtils2;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (! TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
            return;
        }


        try {
            String referrer = intent.getStringExtra("referrer");
            AppLogger.logInfo("Referrer %s", referrer);
            if (TextUtils2.isNullOrEmpty(referrer)) {
                return;
            }
            // A referrer with utm_source or utm_medium is not stored. "utm_source=ads" is skipped,
            // while "abc123" is saved.
            if (referrer.contains("utm_source")) {
                return;
            }
            if (referrer.contains("utm_medium")) {
                return;
            }

            PreferenceStore prefStore = ActivityLauncher.getPrefStore();
            // The value is committed, so it is written before onReceive returns.
            prefStore.putStringCommit("PrefReferrerCode", referrer);
        } catch (Exception e) {
            String message = "Referrer";
            AppLogger.logErrorWithMessage("Flush Crashlytics", message, e);
        }
    }
}
