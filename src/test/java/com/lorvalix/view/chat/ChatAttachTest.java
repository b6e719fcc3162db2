package com.lorvalix.view.chat;

import static com.lorvalix.view.chat.ChatScreens.awaitSentTo;
import static com.lorvalix.view.chat.ChatScreens.findText;
import static com.lorvalix.view.chat.ChatScreens.openChatWith;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.binary.ByteReader;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.google.android.gms.location.places.internal.PlaceEntity;
import com.google.android.gms.maps.model.LatLng;
import com.lorvalix.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.QueuedMessages;
import server.ServerHarness;

/**
 * Attachments picked from the input bar's attach panel.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachTest {

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() throws Exception {
        ChatScreens.closeChats();
        ServerHarness.stop(server);
    }

    private static void tapAttachItem(ChatActivity chat, int label) {
        View item = findText(chat.getInputPanel().popup.getContentView(), chat.getString(label));
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    @Test
    public void pickedLocationIsSentAsALocationMessage() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900051L);
        ServerHarness.register(server, 44, 7700900052L);
        ChatActivity chat = openChatWith(bob);
        chat.findViewById(R.id.inputAttach).performClick();
        ShadowLooper.idleMainLooper();
        tapAttachItem(chat, R.string.str_location);

        Intent picker = shadowOf(chat).getNextStartedActivity();
        Intent picked = new Intent().putExtra("selected_place", new PlaceEntity("place-1", "Town Hall", new LatLng(48.2, 16.37)));
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, picked);

        QueuedMessages.Unicast sent = awaitSentTo(server, bob);
        assertEquals(37, sent.messageType);
        ByteReader body = new ByteReader(ByteBuffer.wrap(sent.body));
        assertEquals(1, body.readByte());
        assertEquals(48.2, body.readDouble(), 0);
        assertEquals(16.37, body.readDouble(), 0);
    }

    @Test
    public void pickedDocumentIsUploadedAndSent() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900053L);
        ServerHarness.register(server, 44, 7700900054L);
        ChatActivity chat = openChatWith(bob);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.txt");
        Files.write(file.toPath(), "minutes of the meeting".getBytes(StandardCharsets.UTF_8));
        chat.findViewById(R.id.inputAttach).performClick();
        ShadowLooper.idleMainLooper();
        tapAttachItem(chat, R.string.str_document);

        Intent picker = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        QueuedMessages.Unicast sent = awaitSentTo(server, bob);
        assertEquals(43, sent.messageType);
        assertEquals(1, server.state.files.size());
    }
}
