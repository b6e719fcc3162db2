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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SettingItemDetailTest {

    @Test
    public void enterIsSendIsStoredAndReadBack() {
        Intent intent = new Intent().putExtra("Title", RuntimeEnvironment.application.getString(R.string.str_chat_settings));
        SettingItemDetail detail = Robolectric.buildActivity(SettingItemDetail.class, intent).setup().get();
        boolean before = ActivityLauncher.getPrefStore().getBoolean2("PrefEnterIsSend");

        ToggleItem toggle = null;
        for (int i = 0; i < detail.adapter.getItemCount(); i++) {
            SettingItem item = (SettingItem) detail.adapter.getSelectableItem(i);
            if (item instanceof ToggleItem) {
                toggle = (ToggleItem) item;
            }
        }
        toggle.onClick();

        assertNotEquals(before, ActivityLauncher.getPrefStore().getBoolean2("PrefEnterIsSend"));
        assertEquals(detail.getString(before ? R.string.str_enter_key_will_add_new_line : R.string.str_enter_key_will_send_message),
                toggle.getSubtitle());
    }

    @Test
    public void groupToneFromThePickerIsStoredAndOfferedAgain() {
        Intent intent = new Intent().putExtra("Title", RuntimeEnvironment.application.getString(R.string.str_notification_settings));
        SettingItemDetail detail = Robolectric.buildActivity(SettingItemDetail.class, intent).setup().get();
        Uri tone = Uri.parse("content://media/internal/audio/media/7");

        toneRow(detail, "PrefNotificationToneGroup").onClick();
        Intent picker = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Shadows.shadowOf(detail).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        assertEquals(tone, ActivityLauncher.getPrefStore().getUri("PrefNotificationToneGroup"));
        toneRow(detail, "PrefNotificationToneGroup").onClick();
        assertEquals(tone, Shadows.shadowOf(detail).getNextStartedActivity()
                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
    }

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
