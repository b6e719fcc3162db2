/*
 * Checks that tapping play on the media pager's audio page starts the song and turns the button
 * into pause. Setup starts a loopback server, registers two accounts, signs in and gives the media
 * player shadow a fixed duration for any source. The test writes a song file, sends it to Bob on
 * the service thread, and waits until Bob's chat lists it. It then seeds the shared section store
 * with that list and opens the pager with Bob's id as the chat extra. Teardown clears the static
 * player and store so no state carries into the next test.
 */
package com.lorvalix.view.browser.media.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import app.browser.media.section.MediaSectionStore;
import app.chat.send.AttachmentMessage;
import app.media.SerializableItem;
import app.sync.chat.SyncChatClient;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import chat.media.MediaGate;

import com.lorvalix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.LoopbackServer;
import server.ServerHarness;

/** Play on an audio page of the pager the media grid opens, on a song sent in a chat. */
@RunWith(RobolectricTestRunner.class)
public class MediaPagerPlayTest {

    private LoopbackServer server;
    private SyncChatClient client;
    private Token bob;
    private ActivityController<BrowserMediaPager> controller;

    @Before
    public void signIn() throws Exception {
        // Cleared before sign-in so cached values from an earlier test are not read back.
        ActivityLauncher.clearCaches();
        // The device's player plays the song (its decoder gives it a second).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        server = ServerHarness.start();
        // Only Bob's token is kept, as the chat partner; the second registration's token is not
        // needed.
        bob = ServerHarness.register(server, 43, 6645000011L);
        ServerHarness.register(server, 43, 6645000012L);
        client = ServerHarness.signIn();
        // Both storage permissions are granted so reading the cached song file is not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void close() throws Exception {
        // Null when the test failed before the pager was built; otherwise the pager is taken down
        // before the server stops.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Both are static, set by playing and by seeding the store, and would otherwise survive
        // into the next test.
        MediaGate.setCurrent(null);
        MediaSectionStore.instance = null;
        ServerHarness.signOut(client);
        ServerHarness.stop(server);
    }

    @Test
    public void playOnAnAudioPageStartsTheSong() throws Exception {
        File song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            // The 4096 zero bytes are never decoded; the shadow player takes its info from the
            // provider set in setup, whatever the source.
            out.write(new byte[4096]);
        }
        ServerHarness.onService(() -> new AttachmentMessage(Uri.fromFile(song), null).sendTo(bob));
        // Sending is asynchronous, so this polls until the chat's media list holds exactly the one
        // item.
        ServerHarness.await(() -> media().size() == 1);
        // As the grid's tile tap opens it: the store holds the chat's media, the intent the chat.
        MediaSectionStore.getInstance().setItems(media());
        Intent intent = new Intent();
        ActivityLauncher.putEncodedUserExtra(intent, "ChatId", bob);
        controller = Robolectric.buildActivity(BrowserMediaPager.class, intent).setup();

        ImageView play = controller.get().findViewById(R.id.audio_play);
        play.performClick();

        // Checks that a current player exists before asking whether it plays, so a missing player
        // fails the assertion instead of throwing.
        assertTrue(MediaGate.current != null && MediaGate.current.player.isPlaying());
        // Robolectric's shadow records which resource the button's drawable was made from, so this
        // checks the swap to the pause icon.
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    private List<SerializableItem> media() {
        // Read on the service thread; checked exceptions become AssertionError so the method can
        // sit inside an await lambda.
        try {
            return ServerHarness.onService(() -> SyncService.INSTANCE.messages.getMessagesForContact(bob));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
