/*
 * Keeps the notification watermark from moving backwards. When a notification is dismissed, its
 * row id is stored only if it is newer than the stored one.
 */
package com.lorvalix.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

/**
 * Told when the user dismisses a notification. For the summary notification (id 1) the newest
 * message row it showed becomes the notification watermark, so those messages are not notified
 * again; a chat notification carries no row id and needs nothing stored.
 */
public class NotificationDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("com.lorvalix.notificationId", 0);
        // A missing row id reads as -1, which is stored only if the current watermark is below it.
        long rowId = intent.getLongExtra("com.lorvalix.rowId", -1L);
        AppLogger.logInfo("Notification %d dismissed", notificationId);
        // For example, with a watermark of 120, dismissing a summary of row 100 stores nothing,
        // while row 150 stores 150. The notification id itself is only logged.
        if (rowId > ActivityLauncher.getPrefStore().getNotifTopRowId()) {
            ActivityLauncher.getPrefStore().putLong2("PrefNotifTopRowId", rowId);
        }
    }
}
