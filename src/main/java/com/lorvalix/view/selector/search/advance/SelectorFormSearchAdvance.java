/*
 * Hosts a search form fragment that lets the user find polls, pick some of them and return the
 * picks to the caller. On first creation, registerExtraActions copies the sync id, selection
 * limit, label and table list from the launching intent into the fragment's arguments; on
 * recreation it looks up the restored fragment instead. Search results arrive through deliver,
 * which fills the fragment's list, empty view and bottom bar, and selection changes arrive through
 * onCountChanged. Finished selections come back through onItemsSelected as a "Selection" extra
 * with RESULT_OK. resolve turns date keywords in form titles into short dates.
 */
package com.lorvalix.view.selector.search.advance;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import app.kvp.form.ValueResolver;
import app.cart.view.DocumentRef;
import app.chat.forward.InboxSearchResult;
import app.ui.selector.BaseActivity;
import app.poll.vote.PollStateView;
import report.filter.Filter2;
import app.selector.poll.adapter.PollSelectorAdapter;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;
import selector.search.form.SearchFormFragment;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SelectorFormSearchAdvance extends BaseActivity implements
        PollSelectorAdapter.PollSelectionListener, InboxSearchResult.InboxSearchListener, ValueResolver {

    public SearchFormFragment searchFragment;

    @Override
    public void registerExtraActions(IntentFilter filter, Bundle savedInstanceState) {
        setContentView(R.layout.selector_form_mix);
        registerPageHandler(new InboxSearchResult());
        Token syncId = ActivityLauncher.parseJidExtra(getIntent(), "SyncId");
        int maxSelection = getIntent().getIntExtra("maxSelection", 0);
        String fieldLabel = getIntent().getStringExtra("fieldLabel");
        ArrayList tableList = (ArrayList) getIntent().getSerializableExtra("tableList");
        FragmentManager fragmentManager = getSupportFragmentManager();

        // On first creation the fragment is built and added. After recreation the fragment manager
        // has already restored it, so it is only looked up, which avoids adding a second copy.
        if (savedInstanceState == null) {
            this.searchFragment = new SearchFormFragment();
            Bundle bundle = new Bundle();
            ActivityLauncher.putEncodedUser(bundle, "SyncId", syncId);
            bundle.putInt("maxSelection", maxSelection);
            bundle.putString("fieldLabel", fieldLabel);
            bundle.putSerializable("tableList", tableList);
            searchFragment.setArguments(bundle);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, searchFragment, null);
            // Unlike commit, this does not throw if the activity's state was already saved, at the
            // cost that the transaction may be lost on restore.
            transaction.commitAllowingStateLoss();
        } else {
            this.searchFragment = (SearchFormFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    public void onCountChanged(int selectedCount) {
        // The upper figure is the smaller of the fragment's limit and its current list size. For
        // example, a limit of 4 with 10 results shows selectedCount and 4.
        int itemCount = searchFragment.selectorView.getItemCount();
        searchFragment.selectedCountView.setText(AndroidUtils.
                formatNumberPair(R.string.arg_post_selected, selectedCount,
                        (searchFragment.maxSelection < itemCount) ? searchFragment.maxSelection : itemCount));
    }

    @Override
    public void onItemsSelected(ArrayList<DocumentRef> selection) {
        Intent menuItemData = getIntent();
        menuItemData.putParcelableArrayListExtra("Selection", selection);
        setResult(RESULT_OK, menuItemData);
        finish();
    }

    @Override
    public void deliver(int searchCount, List<PollStateView> items) {
        searchFragment.selectedItems = items;
        // The empty view shows only when the delivered list has no items.
        searchFragment.emptyView.setVisibility(searchFragment.selectedItems.isEmpty() ? View.VISIBLE : View.GONE);
        searchFragment.selectorView.setItems(items);
        // Here the cap uses searchCount rather than the adapter's size. For example, a limit of 2
        // with 7 hits shows 0 and 2; with no hits or a limit of 1, the bar is hidden.
        if (searchCount > 0 && searchFragment.maxSelection > 1) {
            searchFragment.selectedCountView.setText(AndroidUtils.formatNumberPair(R.string.arg_post_selected, 0,
                    (searchFragment.maxSelection < searchCount) ? searchFragment.maxSelection : searchCount));
            searchFragment.bottomBar.setVisibility(View.VISIBLE);
        } else {
            searchFragment.bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public String resolve(String controlId, String controlIdValue, String title) {
        // Only the title is examined. If it is a date keyword that resolves to a calendar, it is
        // replaced by its short date form, and any formatting failure leaves the original title in
        // place.
        if (Filter2.isDateKeyword(title)) {
            Calendar dateCal = Filter2.resolveDateKeyword(title);
            if (dateCal != null) {
                try {
                    title = DateUtils2.formatShortDate(dateCal.getTimeInMillis());
                } catch (Exception e) {
                }
            }
        }
        return title;
    }
}
