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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class DebugDashboardActivityTest {

    @Test
    public void showsTheRpcStatsAndLogPages() {
        DebugDashboardActivity activity = Robolectric.setupActivity(DebugDashboardActivity.class);
        ViewPager pager = activity.findViewById(R.id.pager);
        // RPC, seven statistics groups, the log.
        assertEquals(9, pager.getAdapter().getCount());
    }

    @Test
    public void volumeDownExportsTheLogWhenDebugReportsAreOn() throws Exception {
        ActivityLauncher.getPrefStore().putBoolean2("PrefEnableDebugReport", true);
        DebugDashboardActivity activity = Robolectric.setupActivity(DebugDashboardActivity.class);
        // The app's folder on the shared storage, as registration makes it; the log goes there.
        File dir = new File(Environment.getExternalStorageDirectory(), SyncConstants.APP_NAME);
        dir.mkdirs();

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ServerHarness.await(() -> dir.listFiles((folder, name) -> name.startsWith("log_")).length == 1);
    }
}
