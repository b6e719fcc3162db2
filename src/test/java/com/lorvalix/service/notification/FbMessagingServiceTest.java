/*
 * Hands push messages straight to the messaging service as receive intents and checks the effect
 * under Robolectric. A type 2 message with text ends in a posted notification carrying that text.
 * A type 0 message leaves a pending job in the job scheduler. Each test starts by clearing the
 * launcher's caches, and every push builds, uses and destroys its own service instance.
 */
package com.lorvalix.service.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import app.ui.util.ActivityLauncher;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class FbMessagingServiceTest {

    @Before
    public void freshInstall() {
        ActivityLauncher.clearCaches();
    }

    @Test
    public void aTextPushRaisesANotificationWithItsText() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        push(new Intent().putExtra("type", "2").putExtra("text", "Welcome back"));

        // The notification is posted 300 ms later, through the sync service's queue.
        ServerHarness.await(() -> {
            // Each try moves the main looper 300 ms forward so the delayed post can run. Waiting
            // stops once the manager holds any notification.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return !shadowOf(manager).getAllNotifications().isEmpty();
        });
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The text extra is a CharSequence that may carry styling, so it is turned into a String
        // before the substring check.
        assertTrue(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Welcome back"));
    }

    @Test
    public void aWakeUpPushSchedulesTheDrainJob() {
        push(new Intent().putExtra("type", "0"));

        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // Only the first pending job is inspected, and its id must be 1000.
        assertEquals(1000, scheduler.getAllPendingJobs().get(0).getId());
    }

    private static void push(Intent message) {
        // As the push transport hands a message to the library's service.
        ServiceController<FbMessagingService> service = Robolectric.buildService(FbMessagingService.class).create();
        // setAction returns the same intent, so the receive action is set in place before
        // handleIntent runs. destroy then ends the service straight away.
        service.get().handleIntent(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        service.destroy();
    }
}
