package com.lorvalix.view.chat;

import static com.lorvalix.view.chat.ChatScreens.findText;
import static com.lorvalix.view.chat.ChatScreens.openChatWith;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import app.binary.PacketBuilder;
import app.sync.chat.SyncChatClient;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import contact.ContactId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * Rows of received media open what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaRowsTest {

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
    }

    @After
    public void stopServer() throws Exception {
        ChatScreens.closeChats();
        ServerHarness.stop(server);
    }

    @Test
    public void receivedLocationOpensOnTheMap() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900071L);
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900072L);
        ChatActivity chat = openChatWith(bob);
        SyncChatClient bobClient = ChatScreens.connect(bob, bobDevice, new ChatScreens.UserHandler(bob, bobDevice));
        byte[] location = new PacketBuilder().appendByte((byte) 1).appendDouble(48.2).appendDouble(16.37)
                .appendString("Town Hall").appendString("Main Square 1").toBytes();
        ServerHarness.onService(() -> {
            bobClient.sendMessage(alice, 11L, (byte) 37, (byte) 0, location, null, null, null, null);
            return null;
        });
        ServerHarness.await(() -> findText(chat.findViewById(R.id.mainList), "Town Hall") != null);
        ServerHarness.signOut(bobClient);

        View row = findText(chat.findViewById(R.id.mainList), "Town Hall");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();

        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());
        assertEquals("48.2,16.37", map.getData().getSchemeSpecificPart().split("\\?")[0]);
    }
}
