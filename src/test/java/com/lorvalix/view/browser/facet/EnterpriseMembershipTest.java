/*
 * Tests ownership actions on the enterprise info screen (BrowserFacet) against a loopback server
 * loaded with the enterprise fixture. Setup adds a second member to the enterprise and registers
 * that account, without signing it in. Each test then signs in the other user through
 * signInAndOpen, which waits until the app's EnterpriseCentral and SyncCentral hold the enterprise
 * before opening the screen. tapRow lays the list out and taps a row by its text; the tests then
 * watch the server state and the screen for the effect.
 */
package com.lorvalix.view.browser.facet;

import static server.ServerHarness.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.enterprise.EnterpriseCentral;
import app.sync.chat.SyncChatClient;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.single.SelectorSingle;

import java.io.File;
import java.util.concurrent.TimeUnit;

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
import server.ServerState;

/**
 * The enterprise's info screen (stubs/enterprise/acme.json, with Bob a second member): its owner
 * hands it over to Bob, and a member who is not its owner leaves it with its groups.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseMembershipTest {

    /**
     * Member keys in the server's enterprise map and its ownerPhone, matching the country codes
     * and numbers passed to register.
     */
    private static final String ANN = "43:6641234567", BOB = "43:6641111111";

    private LoopbackServer server;
    private SyncChatClient client;
    private Token acme;
    private Token bob;
    private ActivityController<BrowserFacet> screen;

    @Before
    public void startServer() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        server.loadEnterprises(new File("stubs/enterprise/acme.json"));
        // The enterprise's id, read as the first key of the enterprises the fixture loaded.
        acme = server.state.enterprises.keySet().iterator().next();
        synchronized (server.state) {
            // The second member is added as a JSON record under the state's lock, before any
            // client signs in.
            server.state.enterprises.get(acme).members.put(BOB, "{\"Active\":1,\"Name\":\"Bob Stone\",\"Roles\":[\"Technician\"]}");
        }
        // Registered only, not signed in; its token is what the picker hands back below.
        bob = ServerHarness.register(server, 43, 6641111111L);
    }

    @After
    public void stopServer() throws Exception {
        // try/finally stops the server even if tearing down the screen or signing out throws.
        try {
            // A screen left resumed would keep the app's service loading in the next test.
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void theOwnerTransfersTheEnterpriseToThePickedMember() throws Exception {
        BrowserFacet screen = signInAndOpen();
        tapRow(screen, R.string.str_transfer_admin);
        // Tapping the transfer row starts the single-choice selector.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectorSingle.class.getName(), picker.getComponent().getClassName());

        // Bob picked and confirmed: the picker hands back its intent with the selection.
        ActivityLauncher.putEncodedUsersExtra(picker, "Selection", new Token[]{bob});
        // The same intent serves as the request and as the result data, now carrying the
        // selection.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, picker);

        ServerHarness.await(() -> {
            synchronized (server.state) {
                return BOB.equals(server.state.enterprises.get(acme).ownerPhone);
            }
        });
        // The screen must also notice that the signed-in user no longer owns the enterprise.
        ServerHarness.await(() -> !screen.isOwnedByMe());
    }

    @Test
    public void aMemberExitsTheEnterpriseAndItsGroups() throws Exception {
        Token team = server.state.enterprises.get(acme).chats.get(0);
        synchronized (server.state) {
            // Set before sign-in, so the app loads the signed-in user as a plain member rather
            // than the owner.
            server.state.enterprises.get(acme).ownerPhone = BOB;
        }
        BrowserFacet screen = signInAndOpen();
        tapRow(screen, R.string.str_exit_facet);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        EnterpriseCentral enterprises = SyncService.INSTANCE.enterpriseCentral;
        // The app drops the enterprise first; then the server must no longer list the user in the
        // enterprise or in its first group.
        ServerHarness.await(() -> enterprises.getFacetFor(acme) == null);
        synchronized (server.state) {
            assertNull(server.state.enterprises.get(acme).members.get(ANN));
            assertFalse(server.state.chats.get(team).members.contains(ActivityLauncher.getSingleUserId()));
        }
    }

    /** Ann signs in, and the enterprise's info screen opens once the app holds it. */
    private BrowserFacet signInAndOpen() throws Exception {
        // The signing-in user is registered only now, after setup has changed the enterprise.
        ServerHarness.register(server, 43, 6641234567L);
        client = ServerHarness.signIn();
        EnterpriseCentral enterprises = SyncService.INSTANCE.enterpriseCentral;
        // Opening earlier could show the screen before the enterprise, its facet and its chat
        // handler are known.
        ServerHarness.await(() -> enterprises.getFacetFor(acme) != null && enterprises.getFacetFor(acme).facet != null
                && SyncCentral.getChatHandler(acme) != null);
        screen = Robolectric.buildActivity(BrowserFacet.class, ServerHarness.infoIntent(acme)).setup();
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    /** Taps the row showing the text, as a finger on the laid-out list. */
    private static void tapRow(Activity screen, int text) {
        View list = screen.findViewById(R.id.mainList);
        // 360 px exactly wide and height unspecified; the 4000 px tall layout leaves room for
        // every row to be laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 360, 4000);
        View row = findText(list, screen.getString(text));
        // Climbs from the text to its first clickable ancestor, the row itself.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // A row's tap reaches the screen after its 300 ms selected flash.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }
}
