/*
 * Reuses the group-creation screen for channels. isChannel returning true makes the inherited
 * logic treat picked contacts as admins and apply the channel admin limit, while this class sets
 * the channel search settings and its own title.
 */
package com.lorvalix.view.creator.channel;

import android.content.IntentFilter;

import app.contact.activity.ActionToolbar;
import app.model.ref.SearchKey;
import app.util.Utils;

import com.lorvalix.R;
import com.lorvalix.view.creator.group.CreatorGroup;

public class CreatorChannel extends CreatorGroup implements ActionToolbar.AdminAddAction {

    @Override
    public void registerActions(IntentFilter intentFilter) {
        // Edits the settings object in place rather than replacing it, so no adapter refresh
        // follows; the super method is not called.
        SearchKey key = settings;
        key.fields[0] = "1";

        // User channels not searchable
        key.properties.put("searchable", String.valueOf(false));
    }

    @Override
    public void onExchangeToggled(boolean isEnabled) {

        // Check if exchange is toggled
        if (!Utils.equalsSafe(exchangeEnabled, isEnabled)) {
            exchangeEnabled = isEnabled;
            rebuildList();
        }
    }

    @Override
    public void createToolbar(int toolbarResId) {
        super.createToolbar(toolbarResId);

        this.getToolbar().setTitle(this.getString(R.string.str_create_channel));
    }

    @Override
    public void updateSettings(SearchKey settings) {

        if (!Utils.equalsSafe(this.settings, settings)) {
            this.settings = settings;
            this.adapter.refresh();
        }
    }

    @Override
    public boolean isChannel() {
        return true;
    }
}
