/*
 * Checks rows of the enterprise and group info screens against a loopback server loaded with the
 * enterprise fixture, with one user signed in. open builds a screen, keeps its controller in
 * screens, runs pending work and lays out the list. openLabels then taps the labels row and
 * returns the FilterDialog that opens. createHikers makes a group through the app's service and
 * waits until both the server and the app hold it. After destroys every opened screen before
 * signing out and stopping the server.
 */
package com.lorvalix.view.browser.facet;

import static server.ServerHarness.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.db.roster.RosterFilter;
import app.dialog.FilterDialog;
import app.enterprise.EnterpriseCentral;
import app.sync.chat.SyncChatClient;
import app.sync.request.GroupCreateRpc;
import app.sync.request.RpcManager;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.browser.group.BrowserGroup;

import java.io.File;
import java.util.ArrayList;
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
import server.ServerState;
import server.ServerHarness;

/**
 * Rows of the info screens of the selected enterprise and of its group (stubs/enterprise/acme.json):
 * the labels its set-up on the server names, offered in the labels dialog that keeps the user's
 * pick, the mute row, and the description and photo of a group the user made.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoRowsTest {

    private LoopbackServer server;
    private SyncChatClient client;
    /**
     * Every controller open() built, in order; After pauses, stops and destroys each.
     */
    private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<>();

    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        server.loadEnterprises(new File("stubs/enterprise/acme.json"));
        ServerHarness.register(server, 43, 6641234567L);
        client = ServerHarness.signIn();
    }

    @After
    public void stopServer() throws Exception {
        try {
            // A screen left resumed would keep the app's service loading in the next test.
            for (ActivityController<?> screen : screens) {
                screen.pause().stop().destroy();
            }
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void enterpriseAndGroupInfoOfferTheirLabelsAndKeepThePick() throws Exception {
        Token acme = server.state.enterprises.keySet().iterator().next();
        // The enterprise's first group.
        Token team = server.state.enterprises.get(acme).chats.get(0);
        EnterpriseCentral enterprises = SyncService.INSTANCE.enterpriseCentral;
        // Waits until the app holds the enterprise's facet and the group's contact, before either
        // screen is opened.
        ServerHarness.await(() -> enterprises.getFacetFor(acme) != null && enterprises.getFacetFor(acme).facet != null
                && SyncService.INSTANCE.contacts.findContact(team) != null);
        // Puts the enterprise in the state the last test's name calls selected, to which the
        // labels rows belong.
        enterprises.updateChat(acme);

        FilterDialog facetLabels = openLabels(BrowserFacet.class, acme, R.string.str_enterprise);
        // Copying the keys into a list and comparing its text checks their order as well as their
        // names.
        assertEquals("[Region, Skill]", new ArrayList<>(facetLabels.columnIndexes.keySet()).toString());
        FilterDialog teamLabels = openLabels(BrowserGroup.class, team, R.string.str_group);
        assertEquals("[Shift]", new ArrayList<>(teamLabels.columnIndexes.keySet()).toString());

        // Applies a pick as the dialog's apply would; a fresh screen must then open the dialog
        // with it already filled in.
        teamLabels.listener.onApply("Shift=Night");
        assertEquals("Night", openLabels(BrowserGroup.class, team, R.string.str_group).initialValues.get("Shift"));
    }

    @Test
    public void memberJoinedAtSignUpIsAMemberOnTheEnterpriseGroupsInfo() throws Exception {
        Token acme = server.state.enterprises.keySet().iterator().next();
        Token team = server.state.enterprises.get(acme).chats.get(0);
        ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(team) != null
                && SyncService.INSTANCE.rosterGroupSingle.getFilter(team) != RosterFilter.EMPTY);
        BrowserGroup screen = (BrowserGroup) open(BrowserGroup.class, team);

        // A member sees no subheading and is offered the exit-group row.
        assertNull(screen.getSubHeadText());
        assertNotNull(findText(screen.findViewById(R.id.mainList), screen.getString(R.string.str_exit_group)));
    }

    @Test
    public void groupInfoMutesTheGroup() throws Exception {
        Token acme = server.state.enterprises.keySet().iterator().next();
        Token team = server.state.enterprises.get(acme).chats.get(0);
        ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(team) != null);
        View list = open(BrowserGroup.class, team).findViewById(R.id.mainList);

        // Taps mute, then confirms the dialog.
        list.findViewById(R.id.mute_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ServerHarness.await(() -> SyncService.INSTANCE.muteConfigCentral.isMuted(team));
    }

    @Test
    public void adminDescribesTheGroupAndRemovesItsPhoto() throws Exception {
        ServerState.Chat group = createHikers();
        synchronized (server.state) {
            // Gives the group a photo on the server, so there is one to remove.
            group.photoId = "hikers.jpg";
        }
        BrowserGroup screen = (BrowserGroup) open(BrowserGroup.class, group.id);

        // The result a text editor would return for request code 1008, carrying the new
        // description in its Text extra.
        screen.handleActivityResult(1008, new Intent().putExtra("Text", "Weekend trips"));
        // A null file clears the group's photo.
        screen.setPhotoFile((File) null);

        // Both changes must reach the server; each is read under the state's lock.
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return "Weekend trips".equals(group.status) && group.photoId == null;
            }
        });
    }

    @Test
    public void adminAddsMembersToTheirOwnGroupWhileTheEnterpriseIsSelected() throws Exception {
        Token acme = server.state.enterprises.keySet().iterator().next();
        ServerHarness.await(() -> SyncService.INSTANCE.enterpriseCentral.getFacetFor(acme) != null);
        // The same call as in the labels test, so the enterprise is selected while a group outside
        // it is opened.
        SyncService.INSTANCE.enterpriseCentral.updateChat(acme);

        View list = open(BrowserGroup.class, createHikers().id).findViewById(R.id.mainList);
        assertNotNull(findText(list, list.getContext().getString(R.string.str_add_a_member)));
    }

    private ServerState.Chat createHikers() throws Exception {
        ServerHarness.onService(() -> {
            // The false argument is the one this call differs by from the channel-making calls in
            // the other tests.
            new GroupCreateRpc(RpcManager.allocateId(), "Hikers", null, null, null, false, null, new Token[0], false).send();
            return null;
        });
        // Waits for the group on the server, then for the app's contact for it.
        ServerHarness.await(() -> hikers() != null && SyncService.INSTANCE.contacts.findContact(hikers().id) != null);
        return hikers();
    }

    /**
     * Scans the server's chats by name under the lock; it returns the first match, or null until
     * the group exists.
     */
    private ServerState.Chat hikers() {
        synchronized (server.state) {
            for (ServerState.Chat chat : server.state.chats.values()) {
                if ("Hikers".equals(chat.name)) {
                    return chat;
                }
            }
            return null;
        }
    }

    private android.app.Activity open(Class<? extends android.app.Activity> cls, Token id) throws Exception {
        screens.add(Robolectric.buildActivity(cls, ServerHarness.infoIntent(id)).setup());
        // The controller just added is the last in the list.
        android.app.Activity screen = (android.app.Activity) screens.get(screens.size() - 1).get();
        ShadowLooper.idleMainLooper();
        View list = screen.findViewById(R.id.mainList);
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
        // Lays the list out 360 px wide and 4000 tall so its rows are bound and findText can reach
        // them.
        list.layout(0, 0, 360, 4000);
        return screen;
    }

    /** Opens the info screen and taps its labels row ("Label: Group"). */
    private FilterDialog openLabels(Class<? extends android.app.Activity> cls, Token id, int type) throws Exception {
        android.app.Activity screen = open(cls, id);
        // The labels row's text is arg_label formatted with the screen type's name.
        View row = findText(screen.findViewById(R.id.mainList), screen.getString(R.string.arg_label, screen.getString(type)));
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // A row's tap reaches the screen after its 300 ms selected flash.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The dialog the tap opened; a different latest dialog would fail this cast.
        return (FilterDialog) ShadowDialog.getLatestDialog();
    }
}
