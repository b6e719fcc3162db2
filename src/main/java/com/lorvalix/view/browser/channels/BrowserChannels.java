/*
 * Sets up the section list in registerActions with a SectionAdapter that reads the ChannelBrowser
 * singleton's sections. It shows an empty view when the singleton holds no current items. Each
 * change of the search text builds a fresh cursor of matching channels from the same singleton and
 * installs it as the search view's suggestions. Toggling the search or submitting it does nothing.
 */
package com.lorvalix.view.browser.channels;

import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import app.browser.channels.ChannelBrowser;
import app.browser.channels.ChannelItem;
import app.browser.channels.SearchResultAdapter;
import app.browser.channels.SectionAdapter;
import app.contact.activity.ActionToolbar;
import app.token.TypedToken;
import app.ui.selector.BaseActivity;

import com.lorvalix.R;

/**
 * The public channels to browse, by section, as the last "v1/channelBrowser" answer left them in
 * ChannelBrowser; a tap on a channel offers to open, preview or follow it.
 */
public class BrowserChannels extends BaseActivity implements ActionToolbar.SearchListener {
    public SectionAdapter adapter;

    @Override
    public void registerActions(IntentFilter filter) {
        setContentView(R.layout.browser_channels);
        adapter = new SectionAdapter(this);
        // The adapter is given the singleton's own list reference, so both point to the same
        // sections object.
        adapter.sections = ChannelBrowser.getInstance().sections;
        RecyclerView list = findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        int channelCount = ChannelBrowser.getInstance().currentItems.size();
        // Emptiness is judged from currentItems, not from the sections handed to the adapter.
        findViewById(R.id.emptyView).setVisibility(channelCount == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(getString(R.string.str_browse_channel));
    }

    @Override
    public void onSearchToggled(boolean val) {
    }

    @Override
    public void onSearchAction() {
    }

    /**
     * The loaded channels whose name holds the query become the search view's suggestions, one
     * row each with its chat id as SearchResultAdapter reads it.
     */
    @Override
    public void onSearchQueryChanged(String query) {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "chatId"});
        for (ChannelItem item : ChannelBrowser.getInstance().currentItems) {
            // The match is a case-insensitive substring test: "news" matches "Daily News".
            // Channels without a name never match, and an empty query matches every named channel.
            if (item.name != null && item.name.toLowerCase().contains(query.toLowerCase())) {
                // _id is the running row count, so matches get ids 0, 1, 2 in list order. Every
                // chatId is cast to TypedToken to take its text.
                rows.addRow(new Object[]{rows.getCount(), ((TypedToken) item.chatId).text});
            }
        }
        SearchView searchView = getToolbar().searchView;
        // A new adapter over the new cursor replaces the previous one on every keystroke.
        searchView.setSuggestionsAdapter(new SearchResultAdapter(this, searchView,
                R.layout.browser_channels_single_card_listtype, rows, new String[]{"chatId"}, new int[]{R.id.channelTitle}));
    }
}
