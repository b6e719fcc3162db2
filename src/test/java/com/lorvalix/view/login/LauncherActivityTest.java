/*
 * Tests how the launcher screen routes the intents it is started with. A view link for a fresh
 * install goes to registration and stores the link's path as the referrer code; multiple shares
 * are refused over ten media or three videos, with a toast; and a text share from a registered
 * user opens the share selector with the text. Every test begins by clearing the launcher's
 * caches, and streams builds the multi-item share intents.
 */
package com.lorvalix.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.main.SelectorMain;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void freshInstall() {
        // Clears the launcher's caches, so no stored user data or referrer code from an earlier
        // test decides where a launcher goes.
        ActivityLauncher.clearCaches();
    }

    @Test
    public void newUserFromALinkGoesToRegistrationWithTheReferrerCode() {
        // With no stored user the link leads to registration; the last path segment, abc123, is
        // what the test expects to be stored as the referrer code.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://deep.msgbridge.example:8443/abc123"));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // The launcher hands over to registration and finishes itself.
        assertTrue(launcher.isFinishing());
        assertEquals("abc123", ActivityLauncher.getPrefStore().getString2("PrefReferrerCode"));
    }

    @Test
    public void sharesAreCappedAtTenMediaAndThreeVideos() {
        // Only created, not started, and the activities started so far are cleared, so the next
        // started activity seen later can only come from the share call.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).create().get();
        shadowOf(launcher).clearNextStartedActivities();

        // Eleven items is one over the media cap: the call returns false, and idling the main
        // looper lets the toast show before it is checked.
        assertFalse(launcher.shareImages(streams(11)));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(launcher.getString(R.string.str_cannot_share_more_than_10_media_items)));
        // Four videos is one over the video cap of three, refused the same way.
        assertFalse(launcher.shareVideos(streams(4)));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(launcher.getString(R.string.str_cannot_share_more_than_3_video_items)));

        // Three videos is exactly the cap, so it is accepted and starts the selector with action
        // ShareVideo and one Params entry per stream.
        assertTrue(launcher.shareVideos(streams(3)));
        Intent selector = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SelectorMain.class.getName(), selector.getComponent().getClassName());
        assertEquals("ShareVideo", selector.getStringExtra("Action"));
        assertEquals(3, selector.getStringArrayExtra("Params").length);
    }

    @Test
    public void aRegisteredUsersTextShareOpensTheShareSelector() {
        // The granted permissions and these stored values make the launcher treat the user as
        // registered, the same setup MainScreenTest uses for every test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(1));
        ActivityLauncher.getPollStore().putStringCommit("SingleId", "0me1");
        ActivityLauncher.getPollStore().putStringCommit("DeviceId", "dev1");
        ActivityLauncher.getPrefStore().putBoolean2("PrefRegUserDetail", true);
        ActivityLauncher.getFavoriteCache().putStringCommit("Name", "Asha");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");

        // A plain-text send intent; the shared text is expected as the first Params entry with
        // action ShareTexts.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, share).setup().get();

        Intent selector = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SelectorMain.class.getName(), selector.getComponent().getClassName());
        assertEquals("ShareTexts", selector.getStringExtra("Action"));
        assertEquals("hello", selector.getStringArrayExtra("Params")[0]);
    }

    public static Intent streams(int count) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            uris.add(Uri.parse("content://media/external/" + i));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return intent;
    }
}
