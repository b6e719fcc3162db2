/*
 * Lets the user check followers of a channel and returns their numbers. registerActions reads the
 * channel id and the cached EvraLioSelection. It feeds the enabled and pending lists, in that
 * order, through a RestrictionRuleSet inside a TermFilter to the adapter, whose checkedItems hold
 * the picks. done turns each checked Version into a string and returns them with the encoded
 * channel id. Back asks before dropping unsaved picks.
 */
package com.lorvalix.view.browser.follower;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import app.browser.restrict.DismissOnClickListener;
import app.browser.restrict.FinishOnClickListener;
import app.browser.restrict.RestrictFollowerAdapter;
import app.browser.restrict.RestrictionRuleSet;
import app.contact.activity.ActionToolbar;
import app.enterprise.launch.EvraLioSelection;
import app.library.tree.FilterNode;
import app.model.ref.Version;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.selector.BaseActivity;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import java.util.HashMap;

/**
 * Picks the followers of a channel (by phone number) that a restriction applies to: the allowed
 * followers first, then the others. Done returns the picked numbers under "PhoneNumbers".
 */
public class RestrictFollowersActivity extends BaseActivity implements ActionToolbar.DoneAction {
    public Token channelId;
    public EvraLioSelection followers;
    public RestrictFollowerAdapter adapter;

    @Override
    public void registerActions(IntentFilter filter) {
        channelId = ActivityLauncher.parseJidExtra(getIntent(), "SyncId");
        followers = SyncService.INSTANCE.browserLauncher.getCachedItem();
        if (followers == null) {
            finish();
            return;
        }
        adapter = new RestrictFollowerAdapter(this, R.layout.browser_follower);
        // statusByUser starts empty each time the screen opens.
        adapter.statusByUser = new HashMap<>();
        setContentView(adapter.createView(true));
        adapter.setDataSource(new FilterNode.TermFilter(new RestrictionRuleSet(followers.enabledItems, followers.pendingItems)));
    }

    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(getString(R.string.str_followers));
    }

    /**
     * The subtitle is empty at zero and otherwise shows the count in the arg_selected text.
     */
    public void setSelectionTitle(int count) {
        getToolbar().setSubtitle(count == 0 ? "" : AndroidUtils.formatStringWithNumber(R.string.arg_selected, count));
    }

    @Override
    public void done() {
        // The array has one slot per checked entry, in checkedItems order. A null entry stays null
        // in the array.
        String[] numbers = new String[adapter.checkedItems.size()];
        for (int i = 0; i < numbers.length; i++) {
            Version number = adapter.checkedItems.get(i);
            numbers[i] = number == null ? null : number.toString();
        }
        Intent data = new Intent();
        // The channel id goes back encoded under SyncId next to the numbers.
        ActivityLauncher.putEncodedUserExtra(data, "SyncId", channelId);
        data.putExtra("PhoneNumbers", numbers);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Picked followers are only dropped after the user agrees.
        if (adapter != null && !adapter.checkedItems.isEmpty()) {
            // The alert's finish or dismiss listener decides what happens. With nothing checked,
            // or with no adapter after an early finish, back closes at once.
            ActivityLauncher.showAlert(this, getString(R.string.str_discard_changes), new FinishOnClickListener(this), new DismissOnClickListener(this), null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        // Broadcasts are ignored when the screen finished early and no adapter was made.
        if (adapter != null) {
            adapter.onNewIntent(intent);
        }
    }
}
