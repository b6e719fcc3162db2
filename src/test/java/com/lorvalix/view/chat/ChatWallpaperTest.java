/*
 * Sets a solid-colour wallpaper through the chat settings screens and checks that the chat then
 * draws that colour as its background. Robolectric starts no activity by itself, so each screen is
 * built from the intent its predecessor started. Results are passed back by hand with
 * receiveResult, in reverse order: preview to grid, then grid to settings. Screens built here go
 * through ChatScreens.keep, and closeChats runs in teardown before the server stops.
 */
package com.lorvalix.view.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.token.Token;
import app.updater.settings.items.PickerItem;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.chat.wallpaper.WallpaperPreviewScreen;
import com.lorvalix.view.chat.wallpaper.WallpaperSelectorGrid;
import com.lorvalix.view.updater.settings.SettingItemDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class ChatWallpaperTest {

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
    public void solidColorPickedInTheSettingsIsTheChatBackground() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900081L);
        ServerHarness.register(server, 44, 7700900082L);
        ServerHarness.signIn();
        // The settings detail screen is opened with the chat settings string as its Title extra.
        Intent open = new Intent().putExtra("Title", RuntimeEnvironment.getApplication().getString(R.string.str_chat_settings));
        ActivityController<SettingItemDetail> settingsScreen = ChatScreens.keep(Robolectric.buildActivity(SettingItemDetail.class, open).setup());
        SettingItemDetail settings = settingsScreen.get();
        ShadowLooper.idleMainLooper();
        // Every PickerItem in the list is clicked. Only the latest dialog is answered next, so
        // with several pickers only the last one's choice is made.
        for (int i = 0; i < settings.adapter.getItemCount(); i++) {
            if (settings.adapter.getSelectableItem(i) instanceof PickerItem) {
                ((PickerItem) settings.adapter.getSelectableItem(i)).onClick();
            }
        }
        // Item 1 is chosen; the next started activity is then read as the wallpaper grid, so that
        // entry must start it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        Intent gridIntent = shadowOf(settings).getNextStartedActivity();
        ActivityController<WallpaperSelectorGrid> gridScreen = ChatScreens.keep(Robolectric.buildActivity(WallpaperSelectorGrid.class, gridIntent).setup());
        WallpaperSelectorGrid grid = gridScreen.get();
        ShadowLooper.idleMainLooper();
        // The colour list is the first RecyclerView found depth-first under the window's decor
        // view.
        RecyclerView colors = findRecycler(grid.getWindow().getDecorView());
        // Clicks the first child row, which must start the preview screen read just below.
        colors.getChildAt(0).performClick();
        Intent previewIntent = shadowOf(grid).getNextStartedActivity();
        ActivityController<WallpaperPreviewScreen> previewScreen = ChatScreens.keep(Robolectric.buildActivity(WallpaperPreviewScreen.class, previewIntent).setup());
        WallpaperPreviewScreen preview = previewScreen.get();
        preview.findViewById(R.id.btnSet).performClick();
        // Each receiver gets the intent that started the screen it hears from, paired with that
        // screen's result intent.
        shadowOf(grid).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        shadowOf(settings).receiveResult(gridIntent, Activity.RESULT_OK, shadowOf(grid).getResultIntent());

        ChatActivity chat = ChatScreens.openChat(bob);
        ColorDrawable background = (ColorDrawable) ((ImageView) chat.findViewById(R.id.imgBgWallpaper)).getDrawable();
        // The expected colour is parsed from the Details extra on the preview intent, so the test
        // holds no colour value of its own.
        assertEquals(Color.parseColor(previewIntent.getStringExtra("Details")), background.getColor());
    }

    /**
     * Depth-first search returning the first RecyclerView in the tree, or null if there is none.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
