/*
 * Lists the votes held by the matcher that SyncService shares, as a single screen. registerActions
 * takes that matcher, builds the VoteAdapter view and gives it a group of two rows: a gap, then a
 * ContactSection over the matcher's votes. createToolbar reads the same matcher for the title and
 * subtitle, so it needs matcher to be set already. The shared matcher is cleared only when the
 * screen is finally left.
 */
package com.lorvalix.view.browser.reports.matcher.single;

import android.content.Intent;
import android.content.IntentFilter;

import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemType;
import app.library.tree.SingleItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.poll.PollVotes;
import app.contact.activity.ActionToolbar;
import app.ui.selector.BaseActivity;
import app.reports.adapter.ContactSection;
import app.reports.adapter.VoteAdapter;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.List;

public class MatcherSinglePollVotes extends BaseActivity {
    public PollVotes matcher;
    public VoteAdapter presenter;

    @Override
    public void registerActions(IntentFilter filter) {
        matcher = (PollVotes) SyncService.INSTANCE.pollVotesMatcher.get();
        presenter = new VoteAdapter(this, R.layout.browser_reports_matcher_single);

        // The adapter creates the view, so setContentView must come before the data source is
        // attached.
        setContentView(presenter.createView(true));
        List<ItemContainer> items = new ArrayList<ItemContainer>();
        items.add(new SingleItem(ItemType.GAP));
        items.add(new ContactSection(matcher.votes));
        presenter.setDataSource(new ItemGroup(items));
    }

    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().showNavigationBack();
        getToolbar().setTitle(SyncCentral.getDisplayLabel(matcher.pollId));

        getToolbar().setSubtitle(String.format(getResources().getString(R.string.arg_matched),
                matcher.summary));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed only to be recreated, as on
        // rotation, so the new instance can still read the matcher.
        if (isFinishing()) {
            SyncService.INSTANCE.pollVotesMatcher.reset();
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        presenter.handleIntent(intent);
    }
}
