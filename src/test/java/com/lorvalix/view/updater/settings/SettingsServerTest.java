/*
 * Tests settings rows whose effect leaves the screen: the last-seen privacy choice must reach the
 * loopback server's account state, and the terms row must open a browser intent. Before each test
 * the caches are cleared, a server is started and an account is registered and signed in. After
 * each test the pages are destroyed, the client signs out and the server stops, even if an earlier
 * step throws. Rows are found by their title text, and dialog options are tapped through their
 * nearest clickable view.
 */
package com.lorvalix.view.updater.settings;

import static server.ServerHarness.findText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvalix.R;

import app.sync.chat.SyncChatClient;
import app.token.Token;
import app.updater.settings.items.SettingItem;
import app.ui.util.ActivityLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * Settings rows that reach the server stand-in or leave the app: a privacy level, the terms page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsServerTest {

    /**
     * Started fresh in signIn and stopped in stopServer.
     */
    private LoopbackServer server;
    private SyncChatClient client;
    /**
     * Token of the registered account, used to find that account in the server's state.
     */
    private Token me;
    private final java.util.List<ActivityController<SettingItemDetail>> screens = new java.util.ArrayList<>();

    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        me = ServerHarness.register(server, 43, 6641234501L);
        client = ServerHarness.signIn();
    }

    @After
    public void stopServer() throws Exception {
        // Stopping the server sits in finally, so a failing teardown or sign-out still frees it
        // for the next test.
        try {
            // A screen left resumed would keep the app's service loading in the next test.
            for (ActivityController<SettingItemDetail> screen : screens) {
                screen.pause().stop().destroy();
            }
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void lastSeenSetToNobodyReachesTheServer() throws Exception {
        SettingItemDetail screen = open(R.string.str_privacy_settings);
        row(screen, R.string.str_last_seen).onClick();
        // The last-seen row opens a dialog whose option is tapped by its visible text.
        tap(ShadowDialog.getLatestDialog(), screen.getString(R.string.str_nobody));

        ServerHarness.await(() -> {
            // The server thread writes this state, so it is read under the same lock; the poll
            // ends once the account's privacy value is no longer 0.
            synchronized (server.state) {
                return server.state.findAccount(me).privacy != 0;
            }
        });
        // The subtitle names the new level only after the server change, so it is checked after
        // the wait.
        assertEquals(screen.getString(R.string.str_nobody), row(screen, R.string.str_last_seen).getSubtitle());
    }

    @Test
    public void termsOpenThePortalTermsPage() throws Exception {
        SettingItemDetail screen = open(R.string.str_help_setting);
        row(screen, R.string.str_terms_and_privacy_policy).onClick();

        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The terms address is built from the endpoint system property, so the row follows
        // whichever server the run points at.
        assertEquals("http://" + System.getProperty("lorvalix.endpoint") + "/terms", view.getDataString());
    }

    private SettingItemDetail open(int category) {
        Intent intent = new Intent().putExtra("Title", org.robolectric.RuntimeEnvironment.getApplication().getString(category));
        screens.add(Robolectric.buildActivity(SettingItemDetail.class, intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    /**
     * Matches on the row's title string and throws with that title when no row matches.
     */
    private static SettingItem row(SettingItemDetail screen, int title) {
        for (int i = 0; i < screen.adapter.getItemCount(); i++) {
            Object item = screen.adapter.getSelectableItem(i);
            if (item instanceof SettingItem && screen.getString(title).equals(((SettingItem) item).title)) {
                return (SettingItem) item;
            }
        }
        throw new AssertionError("no row " + screen.getString(title));
    }

    /**
     * A tap on the dialog's view showing the text.
     */
    private static void tap(Dialog dialog, String text) {
        // Idles first so that the dialog's views exist, then climbs from the matched text to a
        // clickable ancestor and idles again so the click's posted work runs.
        ShadowLooper.idleMainLooper();
        View view = findText(dialog.getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
