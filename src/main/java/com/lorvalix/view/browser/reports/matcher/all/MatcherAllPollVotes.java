/*
 * Shows poll vote matches split into tabs, taken from the index held by the sync service's
 * factory. registerActions builds the layout through PollVotesAdapter. With no index it shows the
 * empty view; otherwise it wires a horizontal tab list whose selection sets the list's data source
 * to that tab's bucket. Every broadcast is passed to the adapter, and finish resets the factory.
 */
package com.lorvalix.view.browser.reports.matcher.all;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sync2.SyncService;
import app.sync.poll.vote.PollVoteBucket;
import app.sync.poll.vote.PollVoteIndex;
import app.contact.activity.ActionToolbar;
import app.ui.selector.BaseActivity;
import app.browser.viewholder.TabAdapter;
import app.browser.reports.votes.PollVoteSection;
import app.browser.reports.votes.PollVotesAdapter;
import app.browser.reports.votes.PollVotesCountAdapter;
import app.chat.forward.PollVotesMatchSingle;

import com.lorvalix.R;

public class MatcherAllPollVotes extends BaseActivity implements TabAdapter.OnTabSelectListener {
    public PollVotesAdapter layoutHelper;
    /**
     * Index of the current tab; starts at the first bucket.
     */
    public int selectedTab = 0;
    /**
     * Vote index from the factory; buckets are indexed by tab position.
     */
    public PollVoteIndex matchGroups;

    public LinearLayout emptyView;
    public TextView matchText;

    @Override
    public void registerActions(IntentFilter filter) {
        registerPageHandler(new PollVotesMatchSingle());

        filter.addAction("RefreshSingles");
        filter.addAction("RefreshSingle");

        matchGroups = (PollVoteIndex) SyncService.INSTANCE.pollVoteIndexFactory.get();
        layoutHelper = new PollVotesAdapter(this, R.layout.browser_reports_matcher_all);

        View baseView = layoutHelper.createView(false);
        emptyView = baseView.findViewById(R.id.emptyView_selector);
        // The empty view starts hidden and is shown only when there is no index or the selected
        // bucket is empty.
        setEmptyVisible(false);

        if (matchGroups == null) {
            setEmptyVisible(true);
        } else {
            View tabContainer = baseView.findViewById(R.id.tabContainer);
            matchText = baseView.findViewById(R.id.textMatch);
            
            baseView.findViewById(R.id.mainList).setBackgroundResource(R.color.bkg_primary);
            setContentView(baseView);

            RecyclerView listTab = baseView.findViewById(R.id.listTab);
            listTab.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

            TabAdapter tabAdapter = new PollVotesCountAdapter(matchGroups, this, 0);
            // Tabs cannot be deselected, so one bucket is always chosen.
            tabAdapter.deselectable = false;
            listTab.setAdapter(tabAdapter);

            tabContainer.setVisibility(View.VISIBLE);
            // Selects the first tab to fill the list on open; the title is unused.
            onTabSelected(null, 0);
        }
    }

    public final void setEmptyVisible(boolean state) {
        emptyView.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    @Override
    public void createToolbar(int currentPage) {
        super.createToolbar(currentPage);
        ActionToolbar toolbarController = getToolbar();
        toolbarController.applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(getResources().getString(R.string.str_votes_reports));
    }

    @Override
    public void onAfterBroadcast() {
        super.onAfterBroadcast();
    }

    @Override
    public void finish() {
        super.finish();
        // The factory is reset after the base finish.
        SyncService.INSTANCE.pollVoteIndexFactory.reset();
    }

    @Override
    public void onBroadcast(Intent intent) {
        // All broadcasts go to the adapter; the base handler is not called.
        layoutHelper.handleIntent(intent);
    }

    @Override
    public void onTabSelected(String tabTitle, int tabIndex) {
        selectedTab = tabIndex;
        PollVoteBucket item = matchGroups.buckets[tabIndex];
        // The match text shows the index's total count, the same on every tab.
        matchText.setText(String.format(getString(R.string.arg_showing_matches_to_your_answers), matchGroups.count));
        layoutHelper.setDataSource(new PollVoteSection(item));

        // The empty view is shown when the chosen bucket has no items.
        setEmptyVisible(item.size() <= 0);
    }

    @Override
    public void onTabCleared() {

    }
}
