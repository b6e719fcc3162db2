package com.lorvalix.view.chat;

import static com.lorvalix.view.chat.ChatScreens.awaitSentTo;
import static com.lorvalix.view.chat.ChatScreens.findText;
import static com.lorvalix.view.chat.ChatScreens.openChatWith;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.main.SelectorMain;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.QueuedMessages;
import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class ChatForwardTest {

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() throws Exception {
        ChatScreens.closeChats();
        ServerHarness.stop(server);
    }

    @Test
    public void forwardedMessageReachesThePickedContact() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900061L);
        Token carol = ServerHarness.register(server, 44, 7700900062L);
        ServerHarness.register(server, 44, 7700900063L);
        ChatActivity chat = openChatWith(bob, carol);
        ((EditText) chat.findViewById(R.id.emojiEdit)).setText("lunch at one?");
        chat.findViewById(R.id.imgInputActionRecord).performClick();
        awaitSentTo(server, bob);
        ServerHarness.await(() -> findText(chat.findViewById(R.id.mainList), "lunch at one?") != null);
        findText(chat.findViewById(R.id.mainList), "lunch at one?").performLongClick();
        ((Toolbar) chat.findViewById(R.id.secondaryToolbar)).getMenu().performIdentifierAction(R.id.magicForwardMenu, 0);

        Intent forward = shadowOf(chat).getNextStartedActivity();
        ActivityController<SelectorMain> picker = Robolectric.buildActivity(SelectorMain.class, forward).setup();
        SelectorMain selector = picker.get();
        View row = findText(selector.findViewById(R.id.mainList), "+44 7700900062");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        selector.findViewById(R.id.fab).performClick();
        // The forward is posted to run once the selector has closed and the chat opened.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        QueuedMessages.Unicast forwarded = awaitSentTo(server, carol);
        assertEquals(32, forwarded.messageType);
        assertEquals("lunch at one?", new String(forwarded.body, StandardCharsets.UTF_8));
        picker.pause().stop().destroy();
    }
}
