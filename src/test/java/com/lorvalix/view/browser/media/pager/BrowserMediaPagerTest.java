/*
 * Robolectric tests of BrowserMediaPager's toolbar actions on one photo sent to bob. Before each
 * test, openPager sends a 40 by 30 PNG, waits for it in the chat's messages, loads those messages
 * into the MediaSectionStore singleton and opens the pager with bob's chat, as a grid tile would.
 * Each test triggers a menu item through menu() and checks either the next started intent or the
 * action's effect. Teardown destroys the pager, drops the store singleton, signs out and stops the
 * server.
 */
package com.lorvalix.view.browser.media.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import app.browser.media.section.MediaSectionStore;
import app.chat.send.ImageItem;
import app.media.SerializableItem;
import app.sync.chat.SyncChatClient;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.group.SelectorGroup;
import com.lorvalix.view.selector.main.SelectorMain;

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
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

/** The pager opened from a tile of the media grid, on a photo sent in a chat. */
@RunWith(RobolectricTestRunner.class)
public class BrowserMediaPagerTest {

    private LoopbackServer server;
    private SyncChatClient client;
    private Token bob;
    private ActivityController<BrowserMediaPager> controller;
    private BrowserMediaPager pager;

    @Before
    public void openPager() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        bob = ServerHarness.register(server, 43, 6645000001L);
        ServerHarness.register(server, 43, 6645000002L);
        client = ServerHarness.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "peak.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ServerHarness.onService(() -> new ImageItem(Uri.fromFile(photo), null).sendTo(bob));
        // The pager is opened only after the message exists, because the store is filled from the
        // messages.
        ServerHarness.await(() -> media().size() == 1);
        // As the grid's tile tap opens it: the store holds the chat's media, the intent the chat.
        MediaSectionStore.getInstance().setItems(media());
        Intent intent = new Intent();
        ActivityLauncher.putEncodedUserExtra(intent, "ChatId", bob);
        controller = Robolectric.buildActivity(BrowserMediaPager.class, intent).setup();
        pager = controller.get();
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy();
        MediaSectionStore.instance = null;
        ServerHarness.signOut(client);
        ServerHarness.stop(server);
    }

    /**
     * Idling after the action runs the work it posts, so its effects are visible to the next
     * check.
     */
    private void menu(int id) {
        pager.getToolbar().toolbar.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private Intent started() {
        // Returns null when nothing else was started.
        return shadowOf(pager).getNextStartedActivity();
    }

    @Test
    public void rotateRightTurnsThePhotoFile() throws Exception {
        // The file is taken before rotating, so its new dimensions can be read afterwards.
        File file = pager.currentFile();
        menu(R.id.menu_rotate_right);
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            // The photo is rewritten in place: a read during the write is not the result yet.
            try {
                // Rotating 40 by 30 right gives a width of 30; a decode during the write can
                // return null or throw, which is caught and polled again.
                return BitmapFactory.decodeFile(file.getPath()).getWidth() == 30;
            } catch (RuntimeException e) {
                return false;
            }
        });
        // The height becomes the old width, 40.
        assertEquals(40, BitmapFactory.decodeFile(file.getPath()).getHeight());
    }

    @Test
    public void setAsWallpaperTakesThePhoto() throws Exception {
        menu(R.id.menu_set_wallpaper);
        // The wallpaper manager then holds the photo as a BitmapDrawable.
        assertTrue(SyncService.INSTANCE.wallpaperManager.drawable instanceof BitmapDrawable);
    }

    @Test
    public void forwardAndShareOpenTheirPickers() {
        menu(R.id.menu_forward);
        Intent forward = started();
        // Forwarding opens SelectorMain with the "ForwardMessages" action.
        assertEquals(SelectorMain.class.getName(), forward.getComponent().getClassName());
        assertEquals("ForwardMessages", forward.getStringExtra("Action"));
        menu(R.id.menu_share);
        // Sharing opens the system chooser, not an app screen.
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
    }

    @Test
    public void groupIconFirstPicksAGroup() {
        menu(R.id.menu_set_group_icon);
        // Setting a group icon first opens SelectorGroup to choose the group.
        assertEquals(SelectorGroup.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void deletingTheOnlyPhotoClosesThePager() throws Exception {
        menu(R.id.menu_delete);
        // Deleting the only photo leaves nothing to page, so the pager finishes.
        assertTrue(pager.isFinishing());
        ServerHarness.await(() -> media().isEmpty());
    }

    private List<SerializableItem> media() {
        try {
            // Read on the service thread, with failures rethrown as AssertionError so await
            // lambdas can call it.
            return ServerHarness.onService(() -> SyncService.INSTANCE.messages.getMessagesForContact(bob));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
