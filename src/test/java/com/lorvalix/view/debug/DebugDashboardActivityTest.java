/*
 * Robolectric tests of the debug dashboard screen: one counts the pages its pager holds, the other
 * turns debug reports on, presses volume down, confirms the dialog that follows and waits for a
 * log file in the app's folder on shared storage. Every screen is opened through open(), which
 * records its controller so that closeScreens can pause, stop and destroy each one after the test
 * and then clear the launcher's caches.
 */
package com.lorvalix.view.debug;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.lorvalix.R;

import app.sync.model.SyncConstants;
import app.ui.util.ActivityLauncher;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class DebugDashboardActivityTest {

    /**
     * Controllers of every screen a test opened, in opening order; closeScreens walks them all, so
     * a test may open more than one.
     */
    private final java.util.List<ActivityController<DebugDashboardActivity>> screens = new java.util.ArrayList<>();

    @After
    public void closeScreens() {
        // A screen left resumed would keep the app's service loading in the next test, and the
        // stored debug reports setting would show debug toasts on a later test's requests.
        for (ActivityController<DebugDashboardActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        ActivityLauncher.clearCaches();
    }

    /**
     * Builds and fully starts the screen with setup(), records its controller, then returns the
     * activity of the entry just added, the last in the list.
     */
    private DebugDashboardActivity open() {
        screens.add(Robolectric.buildActivity(DebugDashboardActivity.class).setup());
        return screens.get(screens.size() - 1).get();
    }

    @Test
    public void showsTheRpcStatsAndLogPages() {
        DebugDashboardActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.pager);
        // RPC, seven statistics groups, the log.
        assertEquals(9, pager.getAdapter().getCount());
    }

    @Test
    public void volumeDownExportsTheLogWhenDebugReportsAreOn() throws Exception {
        // Stored before the screen opens, so the screen starts with debug reports already on.
        ActivityLauncher.getPrefStore().putBoolean2("PrefEnableDebugReport", true);
        DebugDashboardActivity activity = open();
        // The app's folder on the shared storage, as registration makes it; the log goes there.
        File dir = new File(Environment.getExternalStorageDirectory(), SyncConstants.APP_NAME);
        // Made before the key press so the export has somewhere to write.
        dir.mkdirs();

        // The volume-down press raises a dialog; its positive button confirms the export.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The export finishes off the test thread, so the test polls until exactly one file whose
        // name starts with log_ is in the folder.
        ServerHarness.await(() -> dir.listFiles((folder, name) -> name.startsWith("log_")).length == 1);
    }
}
