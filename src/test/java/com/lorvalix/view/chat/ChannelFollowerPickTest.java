/*
 * Checks that a followers request sent from an open channel chat makes the app start the follower
 * picker, and that the picker lists the expected people. The server loads form templates,
 * registers Bob and a second account, signs in and adds Bob to the channel's members. A queued
 * poll sync on the service thread lets the app learn the channel; the test then opens its chat and
 * sends a followers request for the first post the server holds.
 */
package com.lorvalix.view.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.sync.request.ChannelFollowersSyncRequest;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.selector.main.SelectorMulticastContact;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * A channel's post sent to one of its followers: the post picker's "send to chat" asks for the
 * channel's followers, and the answer opens the follower picker (request 1045).
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelFollowerPickTest {

    private LoopbackServer server;

    @After
    public void stopServer() throws Exception {
        ChatScreens.closeChats();
        ServerHarness.stop(server);
    }

    @Test
    public void followersOfTheChannelAreOfferedToPickFrom() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        // Templates are loaded before sign-in and before the poll sync queued below, so the
        // channel's posts exist when the app syncs.
        server.loadTemplates(new File("stubs/forms/order.json"));
        Token bob = ServerHarness.register(server, 44, 7700900071L);
        ServerHarness.register(server, 44, 7700900072L);
        ServerHarness.signIn();
        // Both follow the channel "Forms".
        server.state.chats.get(LoopbackServer.FORMS).members.add(bob);
        ServerHarness.onService(() -> {
            // queuePollSync is run on the service thread; the callable returns null only because
            // onService needs a value.
            ActivityLauncher.queuePollSync(1L, LoopbackServer.FORMS, false);
            return null;
        });
        ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(LoopbackServer.FORMS) != null);
        ChatActivity chat = ChatScreens.openChat(LoopbackServer.FORMS);

        // The first key of the server's polls map is taken as the post the request is about.
        Token post = server.state.polls.keySet().iterator().next();
        new ChannelFollowersSyncRequest(chat.getActivityId(), LoopbackServer.FORMS, post).send();
        ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
        // Other activities may be started for result; only one with request code 1045 is kept, in
        // an array so the lambda can set it across polls.
        ServerHarness.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(chat).getNextStartedActivityForResult();
            pick[0] = next != null && next.requestCode == 1045 ? next : pick[0];
            return pick[0] != null;
        });
        assertEquals(SelectorMulticastContact.class.getName(), pick[0].intent.getComponent().getClassName());
        // keep registers the picker's controller so closeChats takes it down in teardown.
        ActivityController<SelectorMulticastContact> picker = ChatScreens.keep(Robolectric.buildActivity(SelectorMulticastContact.class, pick[0].intent).setup());
        // The channel's host and Bob; the user is not offered.
        assertEquals(2, picker.get().presenter.getItemCount());
    }
}
