/*
 * Resets the sync connection when the device's network type changes. A disconnect task is queued,
 * and a reconnect starts whenever some network is present; nothing happens while no user is signed
 * in.
 */
package com.lorvalix.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.sync2.ClearTask;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * Last network type acted on. It is static, so it lasts for the process, and it starts as
     * null.
     */
    public static AndroidUtils.NetworkType lastConnType;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.isEnabled();
        AppLogger.logInfo("ConnectivityChangeReceiver.onReceive, connType = %s", AndroidUtils.getNetworkType());

        // Without a signed-in user, lastConnType is left unchanged, so the first change seen after
        // sign-in is still handled.
        if (ActivityLauncher.getSingleUserId() == null) {
            return;
        }

        AndroidUtils.NetworkType connType = AndroidUtils.getNetworkType();
        // Repeated broadcasts for the same network type are ignored.
        if (connType == lastConnType) {
            return;
        }
        lastConnType = connType;

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncCentral.disconnectNetwork");

        SyncService.postNormal("SyncCentral.disconnectNetwork", new ClearTask());

        // When the type is None, only the disconnect is queued.
        if (connType != AndroidUtils.NetworkType.None) {
            SyncCentral.connectNetwork(0);
        }
    }
}
