package com.lorvalix.view.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.main.tabs.MainPagerAdapter;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.login.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void registeredUser() {
        ActivityLauncher.clearCaches();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(1));
        ActivityLauncher.getPollStore().putStringCommit("SingleId", "0me1");
        ActivityLauncher.getPollStore().putStringCommit("DeviceId", "dev1");
        ActivityLauncher.getPrefStore().putBoolean2("PrefRegUserDetail", true);
        ActivityLauncher.getFavoriteCache().putStringCommit("Name", "Asha");
    }

    @Test
    public void aRegisteredUserOpensTheMainScreenOnItsChannelsTab() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(3, main.tabController.getCount());
        assertEquals(MainPagerAdapter.TabType.CHANNELS, main.tabController.tabTypeAt(main.tabController.getCurrentPosition()));
        main.tabController.pager.setCurrentItem(main.tabController.indexOfTab(MainPagerAdapter.TabType.RECENT_CHAT));
        assertEquals(MainPagerAdapter.TabType.RECENT_CHAT, main.tabController.tabTypeAt(main.tabController.getCurrentPosition()));
    }

    @Test
    public void aLinkOpensTheMainScreenAndFromItTheLinkScreen() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://deep.msgbridge.example:8443/abc123"));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals("abc123", next.getStringExtra("DeepLinkToken"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("abc123", preview.getStringExtra("DeepLinkToken"));
    }
}
