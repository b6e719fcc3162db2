/*
 * Taps the new-chat button twice on the recent-chat tab with an enterprise selected, and after
 * each tap requires exactly one ContactSelector start. The second tap gets the same server answer
 * as the first. Teardown drains the contacts left pending for pickers, signs out, then stops the
 * server, each step in its own finally.
 */
package com.lorvalix.view.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.main.cache.PendingItems;
import app.main.tabs.MainPagerAdapter;
import app.sync.chat.SyncChatClient;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.main.MainActivity;
import com.lorvalix.view.selector.contact.ContactSelector;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * New chat with an enterprise selected: the main screen asks the server for the enterprise's
 * contacts and opens the contact picker with them, once a tap, also when the answer is unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseNewChatTest {

    @Test
    public void eachTapOnTheFabOpensOneContactPicker() throws Exception {
        ActivityLauncher.clearCaches();
        LoopbackServer server = ServerHarness.start();
        SyncChatClient client = null;
        try {
            // The enterprise stub is loaded before registration, and the enterprise is selected
            // only after sign-in.
            server.loadEnterprises(new File("stubs/enterprise/acme.json"));
            ServerHarness.register(server, 43, 6641234567L);
            client = ServerHarness.signIn();
            ServerHarness.selectEnterprise(server);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(1));
            ActivityLauncher.getPrefStore().putBoolean2("PrefRegUserDetail", true);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = controller.get();
            // Switches the pager to the recent-chat tab, where the button starts a new chat.
            main.tabController.pager.setCurrentItem(main.tabController.indexOfTab(MainPagerAdapter.TabType.RECENT_CHAT));
            for (int tap = 0; tap < 2; tap++) {
                main.findViewById(R.id.fab).performClick();
                // The start follows the server's answer, so the test waits for it, then idles to
                // flush any second start the same tap might post.
                ServerHarness.await(() -> shadowOf(main).peekNextStartedActivity() != null);
                ShadowLooper.idleMainLooper();
                Intent picker = shadowOf(main).getNextStartedActivity();
                assertEquals(ContactSelector.class.getName(), picker.getComponent().getClassName());
                // A second intent would mean the tap opened two pickers.
                assertNull(shadowOf(main).getNextStartedActivity());
            }
            controller.pause().stop().destroy();
        } finally {
            // The contacts each tap handed to a picker this test does not open are no later picker's.
            PendingItems.getInstance().drainItems();
            // The nested finally stops the server even if signing out throws.
            try {
                if (client != null) {
                    ServerHarness.signOut(client);
                }
            } finally {
                ServerHarness.stop(server);
            }
        }
    }
}
