package com.lorvalix.view.updater.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import com.lorvalix.R;

import app.updater.settings.items.SettingItem;
import app.updater.settings.items.ToggleItem;
import app.ui.util.ActivityLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
