/*
 * Opens a chat with Bob, taps the first emoji in the panel, and checks three places: the message
 * field, the in-memory recent list, and, once Back closes the panel, the stored favourite list.
 * The emoji is read from the grid's adapter rather than written out, so the test follows whichever
 * emoji comes first.
 */
package com.lorvalix.view.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import app.emoji.EmojiData;
import app.emoji.Sticker;
import app.keyboard.panel.pages.StickerPanel;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import emoji.model.RecentEmojis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class EmojiPanelTest {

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
    public void emojiTappedInThePanelGoesIntoTheTextAndTheRecentListWhichIsSavedWhenThePanelCloses() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900041L);
        ServerHarness.register(server, 44, 7700900042L);
        ServerHarness.signIn();
        ChatActivity chat = ChatScreens.openChat(bob);

        chat.findViewById(R.id.emojiBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(chat.getInputPanel().isPanelOpen());
        // findGrid skips grids whose adapters are empty and takes the first StickerGridView that
        // has cells.
        GridView grid = findGrid(chat.getInputPanel().popup.getContentView());
        // getView builds a cell for position 0 directly from the adapter; the tap goes to that
        // cell's click handling.
        View cell = grid.getAdapter().getView(0, null, grid);
        cell.performClick();

        Sticker emoji = (Sticker) ((StickerPanel.StickerGridAdapter) grid.getAdapter()).stickers.get(0);
        // The expected text is built from all of the emoji's code points, so an emoji made of
        // several code points is compared whole.
        assertEquals(new String(emoji.codePoints, 0, emoji.codePoints.length),
                ((EditText) chat.findViewById(R.id.emojiEdit)).getText().toString());
        RecentEmojis recent = EmojiData.lookup.getRecent();
        boolean listed = false;
        for (int i = 0; i < recent.size(); i++) {
            // Compared by identity: the recent list must hold the very Sticker object the adapter
            // holds.
            listed |= recent.get(i) == emoji;
        }
        assertTrue(listed);

        // Back closes the panel, which stores the recent list for the next start.
        chat.onBackPressed();
        // Stored entries have the form group name, a comma, then the unicode field.
        assertTrue(ActivityLauncher.getPrefStore().getFavoriteEmojiList().contains(emoji.group.name + "," + emoji.unicode));
    }

    private static GridView findGrid(View view) {
        if (view instanceof StickerPanel.StickerGridView && ((GridView) view).getAdapter().getCount() > 0) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
