/*
 * Shows a channel's followers from the EvraLioSelection cached in browserLauncher, split into two
 * sections by section(). The adapter's selection is the shared state. refreshTitle mirrors it in
 * the subtitle and the delete action, deleteItem sends it off, and the reply in deliver removes
 * those ids from the cached lists and redraws. refreshTitle checks for a missing toolbar or
 * adapter, so it works whichever of registerActions and createToolbar runs first.
 */
package com.lorvalix.view.browser.follower;

import android.content.Intent;
import android.content.IntentFilter;

import app.browser.restrict.FollowerListAdapter;
import app.chat.forward.ChannelRemoveFollowers;
import app.contact.activity.ActionToolbar;
import app.enterprise.launch.EvraLioSelection;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemList;
import app.library.tree.ItemType;
import app.library.tree.SingleItem;
import app.library.tree.SourceItem;
import app.notify.contact.ContactEntry;
import app.sync.model.SyncItem;
import app.sync.request.ChannelRemoveFollowersRequest;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.selector.BaseActivity;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import contact.DataInput;

import java.util.ArrayList;
import java.util.List;

/**
 * The followers of a channel ("v1/channelGetFollowers"): the user's contacts first, then everyone
 * else. Selected followers can be removed from the channel.
 */
public class BrowserFollower extends BaseActivity implements ActionToolbar.DeleteAction, ChannelRemoveFollowers.ChannelRemoveListener {
    public Token channelId;
    public EvraLioSelection followers;
    public FollowerListAdapter adapter;

    @Override
    public void registerActions(IntentFilter filter) {
        registerPageHandler(new ChannelRemoveFollowers());
        channelId = ActivityLauncher.parseJidExtra(getIntent(), "SyncId");
        followers = SyncService.INSTANCE.browserLauncher.getCachedItem();
        // Without cached followers the screen closes and adapter stays null. refreshTitle and
        // onBroadcast check for that null.
        if (followers == null) {
            finish();
            return;
        }
        adapter = new FollowerListAdapter(this, R.layout.browser_follower);
        setContentView(adapter.createView(true));
        // TYPE_13 heads enabledItems and TYPE_12 heads pendingItems. An empty list leaves null in
        // its slot.
        adapter.setDataSource(new ItemGroup(new ItemContainer[]{
                section(ItemType.TYPE_13, followers.enabledItems),
                section(ItemType.TYPE_12, followers.pendingItems)}));
    }

    /**
     * A header row and one row per follower; nothing for an empty list.
     */
    public static ItemContainer section(ItemType header, List<SyncItem> items) {
        // null marks a section that has no rows, and callers put it into the ItemGroup array as it
        // is.
        if (items.isEmpty()) {
            return null;
        }
        List<ItemContainer> rows = new ArrayList<>();
        rows.add(new SingleItem(header));
        List<SourceItem> sources = new ArrayList<>(items.size());
        for (SyncItem item : items) {
            // Every item is cast to ContactEntry, and a row keeps only its contactId.
            sources.add(new SourceItem(((ContactEntry) item).contactId));
        }
        rows.add(new ItemList(sources));
        return new ItemGroup(rows);
    }

    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(getString(R.string.str_followers));
        refreshTitle();
    }

    /**
     * Shows how many followers are selected, and the delete action only while some are.
     */
    public void refreshTitle() {
        if (getToolbar() == null || adapter == null) {
            return;
        }
        int count = adapter.selection.size();
        // The subtitle is empty at zero. With three selected it shows the arg_selected text
        // formatted with 3.
        getToolbar().setSubtitle(count == 0 ? "" : AndroidUtils.formatStringWithNumber(R.string.arg_selected, count));
        getToolbar().setMenuItemVisible(R.id.menu_delete, count > 0);
    }

    @Override
    public void deleteItem() {
        Token[] selected = adapter.selection.toSources();
        // An empty selection sends nothing. The delete action is also hidden then by refreshTitle.
        if (selected.length > 0) {
            new ChannelRemoveFollowersRequest(getActivityId(), channelId, selected).send();
        }
    }

    @Override
    public void deliver(ChannelRemoveFollowers request, Intent intent, DataInput in) {
        // The removed followers leave the lists; the selection is cleared with them.
        for (Token id : adapter.selection.toSources()) {
            // The ids are those selected when the reply arrives, not a copy taken at send time.
            // Removing an id from the map yields the item that is then dropped from both lists.
            SyncItem item = followers.itemsById.remove(id);
            followers.enabledItems.remove(item);
            followers.pendingItems.remove(item);
        }
        // The selection is cleared before the redraw, so refreshTitle then shows an empty subtitle
        // and hides delete.
        adapter.selection.items.clear();
        adapter.setDataSource(new ItemGroup(new ItemContainer[]{
                section(ItemType.TYPE_13, followers.enabledItems),
                section(ItemType.TYPE_12, followers.pendingItems)}));
        refreshTitle();
    }

    @Override
    public void onBroadcast(Intent intent) {
        // Broadcasts that arrive after an early finish, when no adapter exists, are ignored.
        if (adapter != null) {
            adapter.onNewIntent(intent);
        }
    }
}
