/*
 * Tests single rows of the SettingItemDetail pages by finding each row object in the page's
 * adapter and calling its onClick directly. Picker rows are answered through the listener of the
 * PickerDialog they show, and confirm rows through the positive button of their AlertDialog. The
 * results are read from the preference store, the row's subtitle, toasts, the sticker manager or
 * the next started intent. Caches are cleared around each test, and the Hindi test switches the
 * language back itself, because the language and stored settings would otherwise change later
 * tests.
 */
package com.lorvalix.view.updater.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import app.sticker.pack.StickerFile;
import app.sticker.pack.StickerPack;
import app.sticker.pack.StickerPackManager;
import app.sync2.SyncService;
import app.updater.settings.items.ClearStickersItem;
import app.updater.settings.items.DeveloperSettingsItem;
import app.locale.LocaleManager;
import app.locale.LocaleManager.Language;
import app.updater.settings.items.LanguageItem;
import app.updater.settings.items.MediaDownloadItem;
import app.updater.settings.items.PhoneNumberItem;
import app.updater.settings.items.VersionItem;
import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;

import c.h.f.b.q0.picker.PickerDialog;

import com.lorvalix.R;
import com.lorvalix.view.login.ChangePhoneNumberActivity;
import com.lorvalix.view.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.ServerHarness;

/**
 * Rows of the settings pages: media auto-download, language, clear stickers, the developer options behind
 * ten taps on the version, and change phone.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

    /**
     * Page controllers opened by open, destroyed in closeScreens.
     */
    private final java.util.List<ActivityController<SettingItemDetail>> screens = new java.util.ArrayList<>();

    @Before
    public void freshInstall() {
        // Stored settings of an earlier test (developer options turned on) would change the pages.
        ActivityLauncher.clearCaches();
    }

    @After
    public void closeScreens() {
        // A screen left resumed would keep the app's service loading in the next test, and this
        // test's settings (media never downloaded) would change a later test's screens.
        for (ActivityController<SettingItemDetail> screen : screens) {
            screen.pause().stop().destroy();
        }
        ActivityLauncher.clearCaches();
    }

    @Test
    public void mediaAutoDownloadPickIsStoredAndShown() {
        SettingItemDetail detail = open(R.string.str_chat_settings);
        MediaDownloadItem row = row(detail, MediaDownloadItem.class);
        // onClick shows the picker dialog; the choice is then made by calling its adapter's
        // listener, which skips finding and tapping the option's view.
        row.onClick();
        ((PickerDialog) ShadowDialog.getLatestDialog()).adapter.listener.onSelect(3);

        // Option index 3 is stored as the int 3, and the row then names it str_never.
        assertEquals(3, ActivityLauncher.getPrefStore().getInt2("PrefMediaDownload"));
        assertEquals(detail.getString(R.string.str_never), row(detail, MediaDownloadItem.class).subtitle);
    }

    @Test
    public void pickedLanguageIsStoredAndThePageCloses() {
        SettingItemDetail detail = open(R.string.str_chat_settings);
        row(detail, LanguageItem.class).onClick();
        ((PickerDialog) ShadowDialog.getLatestDialog()).adapter.listener.onSelect(0);

        assertEquals(Language.English.code, ActivityLauncher.getPrefStore().getAppLanguage());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void pickedHindiShowsTheSettingsTheMainScreenAndTheDayLabelInHindi() {
        SettingItemDetail detail = open(R.string.str_chat_settings);
        row(detail, LanguageItem.class).onClick();
        ((PickerDialog) ShadowDialog.getLatestDialog()).adapter.listener.onSelect(1);

        // Strings read from the application after the pick come out in Hindi, so the new locale is
        // applied at once and not only on the next start.
        assertEquals("चैट सेटिंग", RuntimeEnvironment.getApplication().getString(R.string.str_chat_settings));
        assertEquals("आज", DateUtils2.formatDayLabel(System.currentTimeMillis()));
        // MainActivity is built after the switch, so its empty-list text is loaded in the new
        // language.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            assertEquals("अभी कोई चैट नहीं", ((TextView) main.get().findViewById(R.id.emptyView_main)).getText().toString());
        } finally {
            main.pause().stop().destroy();
            // Back to English, as a later test's screens read their texts in it.
            ActivityLauncher.getPrefStore().putString2("PrefAppLanguage", Language.English.code);
            LocaleManager.getInstance().applyCurrentLocale();
        }
    }

    @Test
    public void clearStickersIsConfirmedAndReported() throws Exception {
        // A sticker sent earlier sits on the sticker panel's Recent tab.
        StickerPackManager stickers = SyncService.INSTANCE.stickerPackManager;
        // The sticker belongs to a pack and is on the recent list, so clearing has something to
        // remove from both.
        StickerFile sent = new StickerFile("01-smile.png");
        new StickerPack(stickers, "lorvalix", "faces", 1).addSticker(sent);
        stickers.getRecent().addRecent(sent);
        SettingItemDetail detail = open(R.string.str_chat_settings);
        row(detail, ClearStickersItem.class).onClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the toast posted by the confirm click reach the main thread.
        ShadowLooper.idleMainLooper();

        assertEquals(detail.getString(R.string.str_stickers_cleared), ShadowToast.getTextOfLatestToast().toString());
        // The Recent tab loses it with its pack.
        ServerHarness.await(() -> stickers.getRecent().size() == 0);
    }

    @Test
    public void tenTapsOnTheVersionShowTheDeveloperOptions() {
        SettingItemDetail detail = open(R.string.str_help_setting);
        VersionItem version = row(detail, VersionItem.class);
        // The same row object takes all ten clicks; it was fetched once before the loop.
        for (int i = 0; i < 10; i++) {
            version.onClick();
        }
        // The page is searched again after the taps, since the developer row appears in the
        // adapter only then.
        assertNotNull(row(detail, DeveloperSettingsItem.class));
    }

    @Test
    public void changePhoneOpensTheNumberScreen() {
        SettingItemDetail detail = open(R.string.str_account_setting);
        row(detail, PhoneNumberItem.class).onClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Runs the work posted by the confirm before the started intents are read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(detail).getNextStartedActivity();
        // Intents with no component are skipped until the first one that names an activity class;
        // if none is found, next becomes null and the test fails.
        while (next.getComponent() == null) {
            next = shadowOf(detail).getNextStartedActivity();
        }
        assertEquals(ChangePhoneNumberActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Opens the page whose title matches, keeps its controller for teardown and idles the looper
     * so the rows posted during start are in the adapter.
     */
    private SettingItemDetail open(int title) {
        Intent intent = new Intent().putExtra("Title", RuntimeEnvironment.getApplication().getString(title));
        screens.add(Robolectric.buildActivity(SettingItemDetail.class, intent).setup());
        SettingItemDetail detail = screens.get(screens.size() - 1).get();
        ShadowLooper.idleMainLooper();
        return detail;
    }

    /**
     * Returns the first selectable item of the given type, or null if the page has none; callers
     * that click the result fail there on null.
     */
    private static <T> T row(SettingItemDetail detail, Class<T> type) {
        for (int i = 0; i < detail.adapter.getItemCount(); i++) {
            Object item = detail.adapter.getSelectableItem(i);
            if (type.isInstance(item)) {
                return type.cast(item);
            }
        }
        return null;
    }
}
