/*
 * Keeps a scheduled job alive for a fixed window while the sync layer connects. onStartJob makes
 * sure the sync service exists, connects if needed, and schedules its own jobFinished. Returning
 * true holds the job open until then. onStopJob declines rescheduling.
 */
package com.lorvalix.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.ui.AppLogger;

/**
 * Job 1000, scheduled by FbMessagingService when a push says messages are waiting: it wakes the
 * sync service and connects the chat socket, which drains the queued messages, and keeps the job
 * open for DRAIN_TIME so the drain can finish in the background.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PeriodicDrainJobService extends JobService {

    /**
     * The delay before jobFinished is called; the job is held open for this long whether or not
     * the drain ends sooner.
     */
    public static final long DRAIN_TIME = 30000L;

    @Override
    public boolean onStartJob(final JobParameters params) {
        AppLogger.logInfo("PeriodicDrainJobService.onStartJob, id = %d", params.getJobId());
        // Must run first: the next line reads SyncService.INSTANCE, which the job may start before
        // the app has set it up.
        SyncService.initializeStatic();
        // Only connects when the socket is down, so a job started while the app is already
        // connected does not open a second connection.
        if (!SyncService.INSTANCE.syncChatClient.isConnected()) {
            SyncCentral.connectNetwork(0);
        }
        SyncService.postDelayed("PeriodicDrainJobService.finish", new Runnable() {
            @Override
            public void run() {
                // false tells the scheduler not to run this job again.
                jobFinished(params, false);
            }
        }, DRAIN_TIME);
        // The job stays running until jobFinished is called above.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Nothing to reschedule: the next push schedules a new job.
        return false;
    }
}
