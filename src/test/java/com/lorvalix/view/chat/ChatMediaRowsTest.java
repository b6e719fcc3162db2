/*
 * Robolectric tests that received or sent media rows react to taps. Bob connects as a second
 * client and sends location, document and picture payloads built with PacketBuilder. The tests
 * then check the intent the chat starts, the download and the row's state, or the row's layout
 * size. Both audio tests use chatWithASentClip, which sends a zero-filled file as an attachment
 * while the shadow media player reports a one-second clip. Teardown clears MediaGate.current
 * before closing chats, so a player left by one test is not seen by the next.
 */
package com.lorvalix.view.chat;

import static com.lorvalix.view.chat.ChatScreens.findText;
import static com.lorvalix.view.chat.ChatScreens.openChatWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import app.binary.PacketBuilder;
import app.chat.holder.FileHolder;
import app.chat.holder.VideoHolder;
import app.chat.send.AttachmentMessage;
import app.chat.store.ChatMessage;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import chat.media.MediaGate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import server.LoopbackServer;
import server.ServerHarness;
import server.ServerState;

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
        // The audio tests leave a current player in MediaGate, so it is cleared before the chats
        // close.
        MediaGate.setCurrent(null);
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
        // The payload holds a leading byte, latitude, longitude, title and address, written in the
        // order the chat reads them back.
        byte[] location = new PacketBuilder().appendByte((byte) 1).appendDouble(48.2).appendDouble(16.37)
                .appendString("Town Hall").appendString("Main Square 1").toBytes();
        ServerHarness.onService(() -> {
            bobClient.sendMessage(alice, 11L, (byte) 37, (byte) 0, location, null, null, null, null);
            return null;
        });
        ServerHarness.await(() -> findText(chat.findViewById(R.id.mainList), "Town Hall") != null);
        ServerHarness.signOut(bobClient);

        View row = findText(chat.findViewById(R.id.mainList), "Town Hall");
        // The loop climbs to the first ancestor that has a click listener, which is the view that
        // handles the tap.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();

        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());
        // A geo URI's scheme-specific part starts with "lat,lon"; the test cuts it at '?' and
        // expects 48.2 and 16.37 as appended above.
        assertEquals("48.2,16.37", map.getData().getSchemeSpecificPart().split("\\?")[0]);
    }

    @Test
    public void receivedDocumentIsFetchedByATapAndOpensByTheNext() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Token bob = ServerHarness.register(server, 44, 7700900073L);
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900074L);
        ServerState.StoredFile stored = new ServerState.StoredFile();
        stored.bytes = "minutes".getBytes(StandardCharsets.UTF_8);
        synchronized (server.state) {
            // The file is stored under the path that the download of minutes.txt requests, so the
            // first tap can fetch it.
            server.state.files.put("document/minutes.txt", stored);
        }
        ChatActivity chat = openChatWith(bob);
        SyncChatClient bobClient = ChatScreens.connect(bob, bobDevice, new ChatScreens.UserHandler(bob, bobDevice));
        // The 7L matches the stored content: "minutes" is 7 bytes in UTF-8.
        byte[] document = new PacketBuilder().appendByte((byte) 1).appendString("minutes.txt").appendLong(7L)
                .appendString("minutes").appendString("txt").appendString("text/plain").toBytes();
        ServerHarness.onService(() -> {
            bobClient.sendMessage(alice, 12L, (byte) 43, (byte) 0, document, null, null, null, null);
            return null;
        });
        RecyclerView list = chat.findViewById(R.id.mainList);
        ServerHarness.await(() -> findText(list, "minutes.txt") != null);
        ServerHarness.signOut(bobClient);

        // The first tap starts the download.
        findText(list, "minutes.txt").performClick();
        ServerHarness.await(() -> {
            FileHolder row = (FileHolder) list.findContainingViewHolder(findText(list, "minutes.txt"));
            // The test waits for both the local file and the message state value 20 before tapping
            // again, so the second tap opens the file instead of fetching it again.
            return row.fileView.file.exists() && ((ChatMessage) row.message).state == 20;
        });
        findText(list, "minutes.txt").performClick();

        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The type comes from the MIME string carried in the payload.
        assertEquals("text/plain", open.getType());
    }

    @Test
    public void receivedLandscapePictureRowIsWiderThanTall() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900079L);
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900080L);
        ChatActivity chat = openChatWith(bob);
        SyncChatClient bobClient = ChatScreens.connect(bob, bobDevice, new ChatScreens.UserHandler(bob, bobDevice));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40×30 JPEG serves as the preview bytes, while the payload declares the dimensions as
        // 400 by 300.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] picture = new PacketBuilder().appendByte((byte) 1).appendString("view.jpg").appendLong(900L)
                .appendInt(400).appendInt(300).appendBytes(jpeg.toByteArray()).toBytes();
        ServerHarness.onService(() -> {
            bobClient.sendMessage(alice, 13L, (byte) 36, (byte) 0, picture, null, null, null, null);
            return null;
        });
        RecyclerView list = chat.findViewById(R.id.mainList);
        ServerHarness.await(() -> list.findViewById(R.id.content) != null);
        ServerHarness.signOut(bobClient);

        ViewGroup.LayoutParams wrapper = ((VideoHolder) list.findContainingViewHolder(list.findViewById(R.id.content)))
                .messageWrapper.getLayoutParams();
        // The declared 400×300 ratio sets the wrapper's height: a width of 400 gives 400 * 3 / 4 =
        // 300. Integer division rounds down.
        assertEquals(wrapper.width * 3 / 4, wrapper.height);
    }

    /** Sends a clip to the contact and gives the chat once it shows the clip's row. */
    private ChatActivity chatWithASentClip(Token bob) throws Exception {
        // The device's player plays the clip (its decoder gives it a second).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = openChatWith(bob);
        File song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        // The 4096 zero bytes are never decoded, because the shadow player supplies the clip's
        // information.
        Files.write(song.toPath(), new byte[4096]);
        // The attachment is sent on the service thread, and the helper then waits for the server
        // to queue it for Bob.
        ServerHarness.onService(() -> new AttachmentMessage(Uri.fromFile(song), null).sendTo(bob));
        ChatScreens.awaitSentTo(server, bob);
        ServerHarness.await(() -> chat.findViewById(R.id.audio_play_container) != null);
        return chat;
    }

    @Test
    public void audioRowPlaysItsClipOnATap() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900075L);
        ServerHarness.register(server, 44, 7700900076L);
        ChatActivity chat = chatWithASentClip(bob);

        chat.findViewById(R.id.audio_play_container).performClick();

        // A tap must both set the shared MediaGate.current and start its player.
        assertTrue(MediaGate.current != null && MediaGate.current.player.isPlaying());
    }

    @Test
    public void pausedAudioRowShowsItsPlaceWhenTheChatIsOpenedAgain() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900077L);
        ServerHarness.register(server, 44, 7700900078L);
        ChatActivity chat = chatWithASentClip(bob);
        chat.findViewById(R.id.audio_play_container).performClick();
        // Advancing the main looper 500 ms while playing moves the clip's position, and the next
        // tap pauses it there.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        chat.findViewById(R.id.audio_play_container).performClick();

        ChatActivity again = ChatScreens.openChat(bob);
        ServerHarness.await(() -> again.findViewById(R.id.audio_seekbar) != null);

        // A progress of 500 matches the 500 ms played before the pause, so the reopened chat
        // restores the paused position.
        assertEquals(500, ((SeekBar) again.findViewById(R.id.audio_seekbar)).getProgress());
    }
}
