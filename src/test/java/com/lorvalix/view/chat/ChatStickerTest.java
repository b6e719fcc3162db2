/*
 * Robolectric tests of sticker packs against a loopback server. One test walks from the chat's
 * emoji panel into the shop activity, downloads the first pack listed, then picks a sticker from
 * that pack's tab and decodes the unicast message the server queued for Bob. The other seeds a
 * pack folder and saves its file list, then checks that syncPack reports the pack complete. Each
 * test starts from cleared launcher caches, a fresh server and granted storage permissions, and
 * teardown closes the chats before it stops the server.
 */
package com.lorvalix.view.chat;

import static com.lorvalix.view.chat.ChatScreens.awaitSentTo;
import static com.lorvalix.view.chat.ChatScreens.openChatWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import app.binary.ByteReader;
import app.keyboard.panel.FancyKeyboardPopup;
import app.keyboard.panel.pages.StickerPicker;
import app.sticker.pack.StickerPack;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.browser.shops.sticker.MivaRexActivity;

import java.io.File;
import java.nio.ByteBuffer;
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

/**
 * The sticker shop of the server stand-in (stubs/stickers/packs.json) and a sticker sent from a
 * pack bought there.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStickerTest {

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        // Both read and write storage permissions are granted before any test touches pack files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() throws Exception {
        ChatScreens.closeChats();
        ServerHarness.stop(server);
    }

    @Test
    public void packDownloadedInTheShopSendsItsStickers() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900081L);
        // A second number is registered, but its token is not kept.
        ServerHarness.register(server, 44, 7700900082L);
        ChatActivity chat = openChatWith(bob);
        chat.findViewById(R.id.emojiBtn).performClick();
        ShadowLooper.idleMainLooper();
        // The popup belongs to the chat's input panel; the same panel object is reused when the
        // panel is opened again later.
        FancyKeyboardPopup panel = chat.getInputPanel().popup;
        panel.stickerButton.performClick();
        // The add button takes one tap a second, counted from the clock's start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        panel.addButton.performClick();

        // The shop opens on the server's list of packs.
        Intent[] opened = new Intent[1];
        // A one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals; the assignment inside the condition stores it as soon as it is
        // found.
        ServerHarness.await(() -> (opened[0] = shadowOf(chat).getNextStartedActivity()) != null);
        // The add button must have started the shop activity.
        assertEquals(MivaRexActivity.class.getName(), opened[0].getComponent().getClassName());
        ActivityController<MivaRexActivity> shop = Robolectric.buildActivity(MivaRexActivity.class, opened[0]).setup();
        RecyclerView list = shop.get().findViewById(R.id.sticker_shop_recycler_view);
        // The width is measured exactly at 360 and the height spec is 0 (unspecified), then the
        // list is laid out 2000 pixels tall; a RecyclerView only has view holders after layout, so
        // without this findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 360, 2000);
        // The server lists two packs, and "Faces" comes first.
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Faces", ((TextView) row.findViewById(R.id.titlePack)).getText().toString());
        row.findViewById(R.id.btnItemAction).performClick();
        // The download is done once the pack manager holds "lorvalix/faces".
        ServerHarness.await(() -> SyncService.INSTANCE.stickerPackManager.containsPack("lorvalix/faces"));
        // The row stays, without its download button.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            // The list is laid out again on each pass, so the rebound holder reflects the
            // downloaded state.
            list.layout(0, 0, 360, 2000);
            return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnItemAction).getVisibility() == View.GONE;
        });
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.getVisibility());
        // The shop is taken through its lifecycle to destroy before the chat is used again.
        shop.pause().stop().destroy();

        // The panel opened again offers the pack on its sticker tab; a sticker tapped and confirmed goes to Bob.
        chat.findViewById(R.id.emojiBtn).performClick();
        ShadowLooper.idleMainLooper();
        panel.stickerButton.performClick();
        ShadowLooper.idleMainLooper();
        // The grid whose adapter holds a StickerPack is searched for in the popup's content.
        GridView grid = findPackGrid(panel.getContentView());
        // getView builds a fresh cell for adapter position 1, the second sticker, and clicks it.
        grid.getAdapter().getView(1, null, grid).performClick();
        // The adapter's holder is read only after the click, and its image is tapped to confirm
        // the pick.
        StickerPicker picker = ((StickerPicker.StickerPickerAdapter) grid.getAdapter()).holder;
        picker.image.performClick();

        QueuedMessages.Unicast sent = awaitSentTo(server, bob);
        // The message type the server recorded for the sticker.
        assertEquals(39, sent.messageType);
        ByteReader body = new ByteReader(ByteBuffer.wrap(sent.body));
        // The first byte is skipped; the three strings that follow are the pack's owner, the pack
        // name and the file.
        body.readByte();
        assertEquals("lorvalix", body.readString());
        assertEquals("faces", body.readString());
        // The file is that of the sticker at position 1 tapped above.
        assertEquals("02-wink.png", body.readString());
    }

    @Test
    public void savedPackIsCompleteWithItsNewFileList() throws Exception {
        ServerHarness.register(server, 44, 7700900083L);
        // The attachment cache folder for the pack is created and given one empty file, then the
        // same single name is saved as the pack's file list.
        File folder = SyncService.INSTANCE.attachmentCache.categoryFile("lorvalix", "faces");
        folder.mkdirs();
        new File(folder, "01-smile.png").createNewFile();
        SyncService.INSTANCE.stickerPackManager.savePack("lorvalix", "faces", new String[] {"01-smile.png"});

        // Its one file is there, so the pack counts as complete without asking for its info again.
        assertTrue(SyncService.INSTANCE.stickerPackManager.syncPack("lorvalix", "faces"));
    }

    /**
     * A depth-first search that returns the first StickerPickerGrid whose adapter pack is a
     * StickerPack, or null when the tree has none; the caller does not check for null, so a
     * missing grid fails the test at the getAdapter call.
     */
    private static GridView findPackGrid(View view) {
        if (view instanceof StickerPicker.StickerPickerGrid
                && ((StickerPicker.StickerPickerAdapter) ((GridView) view).getAdapter()).pack instanceof StickerPack) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = findPackGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
