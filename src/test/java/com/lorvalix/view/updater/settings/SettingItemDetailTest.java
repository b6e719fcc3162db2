/*
 * Tests SettingItemDetail pages, each chosen by the localized title passed as the "Title" extra.
 * One test flips the enter-sends toggle, which is read back from the preference store and shown in
 * the row's subtitle. The other takes a group notification tone through the ringtone picker's
 * result and checks that it is stored, named and offered as the current tone on the next open.
 * Caches are cleared before and after each test so that stored settings never carry over from one
 * test to the next.
 */
package com.lorvalix.view.updater.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.lorvalix.R;

import app.updater.settings.items.NotificationToneItem;
import app.updater.settings.items.SettingItem;
import app.updater.settings.items.ToggleItem;
import app.ui.util.ActivityLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SettingItemDetailTest {

    /**
     * Controllers opened by start, paused, stopped and destroyed in closeScreens.
     */
    private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<>();

    @Before
    public void freshInstall() {
        // Stored settings of an earlier test would change the pages.
        ActivityLauncher.clearCaches();
    }

    @After
    public void closeScreens() {
        // A screen left resumed would keep the app's service loading in the next test, and this
        // test's settings (enter sends) would change a later test's chat.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        ActivityLauncher.clearCaches();
    }

    @Test
    public void enterIsSendIsStoredAndReadBack() {
        // The page shown is chosen by matching this title text, so it must be the localized string
        // itself and not the resource id.
        Intent intent = new Intent().putExtra("Title", RuntimeEnvironment.application.getString(R.string.str_chat_settings));
        SettingItemDetail detail = start(Robolectric.buildActivity(SettingItemDetail.class, intent).setup());
        // The stored value is read first, so the test passes whichever way the toggle starts.
        boolean before = ActivityLauncher.getPrefStore().getBoolean2("PrefEnterIsSend");

        ToggleItem toggle = null;
        // The loop keeps the last ToggleItem on the page; if the page has none, toggle stays null
        // and the click below fails.
        for (int i = 0; i < detail.adapter.getItemCount(); i++) {
            SettingItem item = (SettingItem) detail.adapter.getSelectableItem(i);
            if (item instanceof ToggleItem) {
                toggle = (ToggleItem) item;
            }
        }
        toggle.onClick();

        assertNotEquals(before, ActivityLauncher.getPrefStore().getBoolean2("PrefEnterIsSend"));
        // The subtitle describes the new state: if before was false, sending is now on and the row
        // reads str_enter_key_will_send_message; if it was true, the row reads the new-line text.
        assertEquals(detail.getString(before ? R.string.str_enter_key_will_add_new_line : R.string.str_enter_key_will_send_message),
                toggle.getSubtitle());
    }

    @Test
    public void groupToneFromThePickerIsStoredShownAndOfferedAgain() {
        Intent intent = new Intent().putExtra("Title", RuntimeEnvironment.application.getString(R.string.str_notification_settings));
        SettingItemDetail detail = start(Robolectric.buildActivity(SettingItemDetail.class, intent).setup());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The device's media player plays the tone (the host decodes none).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        toneRow(detail, "PrefNotificationToneGroup").onClick();
        // The tone row's click only starts the system ringtone picker, and its intent is taken
        // from the activity's record of started activities.
        Intent picker = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Hands the picker's reply to the activity as if the picker had returned with the chosen
        // tone.
        Shadows.shadowOf(detail).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        assertEquals(tone, ActivityLauncher.getPrefStore().getUri("PrefNotificationToneGroup"));
        // The row names the picked tone as the device's ringtone player does.
        assertEquals(RingtoneManager.getRingtone(detail, tone).getTitle(detail), toneRow(detail, "PrefNotificationToneGroup").getSubtitle());
        // A second open of the picker must pass the stored tone back as the existing one, so that
        // the picker starts on it.
        toneRow(detail, "PrefNotificationToneGroup").onClick();
        assertEquals(tone, Shadows.shadowOf(detail).getNextStartedActivity()
                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
    }

    private <T extends android.app.Activity> T start(ActivityController<T> screen) {
        screens.add(screen);
        return screen.get();
    }

    /**
     * Looks the row up by its preference key, so that a page with several tone rows returns the
     * group one; it throws instead of returning null so that a missing row fails with its key.
     */
    private static NotificationToneItem toneRow(SettingItemDetail detail, String key) {
        for (int i = 0; i < detail.adapter.getItemCount(); i++) {
            Object item = detail.adapter.getSelectableItem(i);
            if (item instanceof NotificationToneItem && key.equals(((NotificationToneItem) item).prefKey)) {
                return (NotificationToneItem) item;
            }
        }
        throw new AssertionError("no tone row " + key);
    }
}
