package com.lorvalix.view.browser.channels;

import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.browser.channels.ChannelBrowser;
import app.browser.channels.SectionAdapter;
import app.contact.activity.ActionToolbar;
import app.ui.selector.BaseActivity;

import com.lorvalix.R;

/**
 * The public channels to browse, by section, as the last "v1/channelBrowser" answer left them in
 * ChannelBrowser; a tap on a channel offers to open, preview or follow it.
 */
public class BrowserChannels extends BaseActivity {
    public SectionAdapter adapter;

    @Override
    public void registerActions(IntentFilter filter) {
        setContentView(R.layout.browser_channels);
        adapter = new SectionAdapter(this);
        adapter.sections = ChannelBrowser.getInstance().sections;
        RecyclerView list = findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        int channelCount = ChannelBrowser.getInstance().currentItems.size();
        findViewById(R.id.emptyView).setVisibility(channelCount == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(getString(R.string.str_browse_channel));
    }
}
