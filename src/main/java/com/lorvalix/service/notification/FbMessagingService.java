/*
 * Handles incoming Firebase push messages by their "type" data field. Depending on the type, it
 * wakes the sync connection, requests a debug report, or posts a text notification. scheduleWakeup
 * first tries to run PeriodicDrainJobService through JobScheduler. If no job could be relied on,
 * it starts the sync service directly and posts a delayed UnreadDecrementTask. The static
 * wakeupCounter records how often that direct path ran.
 */
package com.lorvalix.service.notification;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import app.notification.StringTask;
import app.notification.UnreadDecrementTask;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvalix.service.PeriodicDrainJobService;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FbMessagingService
extends FirebaseMessagingService
{
    /**
     * Increased only on the direct wakeup path in scheduleWakeup, never when a job was scheduled
     * or found.
     */
    public volatile static AtomicInteger wakeupCounter = new AtomicInteger();

    // Firebase callback for a received push message.
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLogger.isEnabled();
        AppLogger.logInfo("FbMessagingService.onMessageReceived, remoteMessage = %s", remoteMessage);

        String type = null;
        // The data map holds the sender's own payload, without the transport keys.
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            type = data.get("type");
        }
        // A message with no data map or no "type" key is handled as type "0", a plain wakeup.
        if (type == null) {
            type = "0";
        }
        // Unknown types fall to default and behave like "0". Case "2" is reached only when the
        // data map is present, because a null map leaves the type as "0".
        switch (type) {
            default:
                scheduleWakeup();
                break;
            case "1": {
                // The debug-report flag is saved before the connection check, so it stays set even
                // when only a wakeup is scheduled.
                ActivityLauncher.getPrefStore().putBoolean2("PrefSendDebugReport", true);
                if (!SyncService.INSTANCE.syncChatClient.isConnected()) {
                    scheduleWakeup();
                } else {
                    SyncCentral.sendDebugReport();
                }
                break;
            }
            case "2": {
                final String text = data.get("text");
                Runnable notifyTask = new StringTask(text);
                // The text goes to StringTask unchanged, and may be null if the message has no
                // "text" key. It runs 300 ms later on the sync service.
                SyncService.postDelayed("showTextNotification", notifyTask, 300L);
                break;
            }
            case "0": {
                scheduleWakeup();
                break;
            }
        }
    }

    public final void scheduleWakeup() {
        boolean success = false;
        // JobScheduler exists only from API 21. Below that, success stays false and the direct
        // path runs.
        if (Build.VERSION.SDK_INT >= 21) {
            JobScheduler jobScheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                Iterator<JobInfo> it = jobScheduler.getAllPendingJobs().iterator();
                while (it.hasNext()) {
                    JobInfo jobInfo = it.next();
                    // A pending job with id 1000 counts only while the chat client is connected.
                    // Otherwise a new job with the same id is scheduled, which replaces the
                    // pending one.
                    if ((jobInfo.getId() == 1000) && SyncService.INSTANCE.syncChatClient.isConnected()) {
                        success = true;
                        break;
                    }
                }
                if (!success) {
                    ComponentName component = new ComponentName(this, PeriodicDrainJobService.class);
                    JobInfo job = new JobInfo.Builder(1000, component)
                        .setMinimumLatency(1)
                        .setOverrideDeadline(1)
                        .build();
                    // Only a result of 1, JobScheduler.RESULT_SUCCESS, counts. A failed schedule
                    // falls through to the direct path.
                    success = (1 == jobScheduler.schedule(job));
                }
            }
        }


        // Runs when the API level is below 21, no scheduler was available, or scheduling failed.
        // The UnreadDecrementTask is posted after 540000 ms, which is 9 minutes.
        if (success == false) {
            wakeupCounter.incrementAndGet();
            SyncService.initializeStatic();
            if (! SyncService.INSTANCE.syncChatClient.isConnected()) {
                SyncCentral.connectNetwork(0);
            }
            Runnable notifyTask = new UnreadDecrementTask(this);
            SyncService.postDelayed("FbMessagingService.wakeupNotification", notifyTask, 540000L);
        }
    }
}
