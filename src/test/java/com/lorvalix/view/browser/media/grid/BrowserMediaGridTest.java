/*
 * A Robolectric test that sends a photo to bob, opens bob's info screen with the chat's media
 * strip, and follows the grid it opens down to deleting the photo. The media list is always read
 * on the service thread through media(), and is checked before and after each step.
 * MediaSectionStore is a static singleton, so teardown sets it back to null after destroying
 * whichever screens were built, then signs out and stops the server.
 */
package com.lorvalix.view.browser.media.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import app.browser.media.section.MediaSectionStore;
import app.chat.send.ImageItem;
import app.media.SerializableItem;
import app.sync.chat.SyncChatClient;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.browser.single.BrowserSingle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.LoopbackServer;
import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class BrowserMediaGridTest {

    private LoopbackServer server;
    private SyncChatClient client;
    private Token bob;
    /**
     * Both controllers stay null unless the test gets far enough to build them, and teardown
     * destroys only the ones that were built.
     */
    private ActivityController<BrowserSingle> infoScreen;
    private ActivityController<BrowserMediaGrid> screen;

    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        bob = ServerHarness.register(server, 43, 6645000001L);
        ServerHarness.register(server, 43, 6645000002L);
        client = ServerHarness.signIn();
        // Storage permissions let the screens read the photo file without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (infoScreen != null) {
            infoScreen.pause().stop().destroy();
        }
        // Dropping the singleton means the next test's store starts empty.
        MediaSectionStore.instance = null;
        ServerHarness.signOut(client);
        ServerHarness.stop(server);
    }

    @Test
    public void photoSentInAChatIsBrowsedAndDeletedFromTheGrid() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "peak.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 PNG gives the send a real image to upload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // sendTo runs on the service thread, where the app sends.
        ServerHarness.onService(() -> new ImageItem(Uri.fromFile(photo), null).sendTo(bob));
        // Sent once uploaded: the server has queued it for Bob.
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return server.state.findAccount(bob).queue.items.size() == 1;
            }
        });
        // The sent photo is the chat's one media item.
        assertEquals(1, media().size());

        // Bob's info screen, as BrowserLauncher opens it with the chat's media strip (drawn on the
        // main thread); its "ALL" button opens the grid on the chat's media.
        Intent info = new Intent();
        ActivityLauncher.putEncodedUserExtra(info, "ContactId", bob);
        info.putExtra("MediaStrip", (Serializable) media());
        BrowserSingle single = (infoScreen = Robolectric.buildActivity(BrowserSingle.class, info).setup()).get();
        // A fixed 1080 by 1920 layout gives the views real sizes on the info screen.
        layout(single.getWindow().getDecorView());
        // openViewer, called with the chat's media and bob, starts the grid from the info screen.
        MediaSectionStore.getInstance().openViewer(single, media(), bob, null);
        Intent[] started = new Intent[1];
        ServerHarness.await(() -> {
            // The start can arrive late, so each poll drains every started intent and keeps the
            // one for BrowserMediaGrid.
            for (Intent i; (i = shadowOf(single).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(BrowserMediaGrid.class.getName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        });

        BrowserMediaGrid grid = (screen = Robolectric.buildActivity(BrowserMediaGrid.class, started[0]).setup()).get();
        layout(grid.getWindow().getDecorView());
        // The laid-out grid has two children, and the second one, at index 1, holds the photo's
        // clickShade.
        assertEquals(2, grid.recyclerView.getChildCount());
        // A long click selects the photo, so that deleteItem acts on it.
        grid.recyclerView.getChildAt(1).findViewById(R.id.clickShade).performLongClick();
        grid.deleteItem();

        // Deleting the only photo finishes the grid, and the message then leaves the store.
        assertTrue(grid.isFinishing());
        ServerHarness.await(() -> media().isEmpty());
    }

    /** The chat's media as the store has it, read on the service thread as the app reads it. */
    private List<SerializableItem> media() {
        try {
            // Checked failures are rethrown as AssertionError, so the helper can be called inside
            // await lambdas.
            return ServerHarness.onService(() -> SyncService.INSTANCE.messages.getMessagesForContact(bob));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Both dimensions are fixed, so RecyclerView lays out its children.
     */
    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
