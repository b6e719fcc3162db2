/*
 * Shows the user's favorite polls in a selectable list and returns the chosen ones to the calling
 * activity. registerActions reads the selection limit and label from the launching intent and
 * builds the adapter through createSelectorAdapter, which also records itemCount. It then sizes
 * the counter and the bottom bar from those two values. The adapter reports changes through
 * onCountChanged and onItemsSelected, and the Done button passes its picks to deliverSelection.
 * Both routes put the list under "Selection" in the launching intent and finish with RESULT_OK.
 */
package com.lorvalix.view.selector.poll;

import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import app.library.tree.SourceItem;
import app.poll.vote.PollStateView;
import app.selector.poll.adapter.PollSelectorAdapter;
import app.cart.view.DocumentRef;
import app.contact.activity.ActionToolbar;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.ui.util.ChatHelper;
import app.ui.selector.BaseActivity;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.List;

public class SelectorPoll extends BaseActivity implements PollSelectorAdapter.PollSelectionListener {

    public View bottomBar;
    public TextView numberOfPostSelected;
    public String fieldLabel;
    public int maxSelection;
    /**
     * Number of polls the adapter ended up with. It is set in createSelectorAdapter and caps the
     * counter's upper figure.
     */
    public int itemCount;

    @Override
    public void registerActions(IntentFilter filter) {
        maxSelection = getIntent().getIntExtra("maxSelection", 0);
        fieldLabel = getIntent().getStringExtra("fieldLabel");
        // The adapter must be built before the lines below, because building it is what sets
        // itemCount.
        final PollSelectorAdapter adapter = createSelectorAdapter();
        View rootView = adapter.inflateView();

        bottomBar = rootView.findViewById(R.id.bottomBar);
        // The bar shows only when there is something to pick and more than one pick is allowed.
        // With maxSelection 0 (extra missing) or 1 it stays hidden.
        bottomBar.setVisibility((itemCount <= 0 || maxSelection <= 1) ? View.GONE : View.VISIBLE);
        numberOfPostSelected = (TextView) rootView.findViewById(R.id.numberOfPostSelected);
        // The second figure is the smaller of the limit and the item count. For example,
        // maxSelection 3 with 5 polls gives 0 and 3, while maxSelection 3 with 2 polls gives 0 and
        // 2.
        numberOfPostSelected.setText(AndroidUtils.formatNumberPair(R.string.arg_post_selected, 0, (maxSelection < itemCount) ? maxSelection : itemCount));

        rootView.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<DocumentRef> selectedItems = adapter.getSelectedItems();
                // An empty selection keeps the activity open and only shows a toast.
                if (selectedItems.isEmpty()) {
                    AndroidUtils.showToast(R.string.str_no_post_selected);
                } else {
                    deliverSelection(SelectorPoll.this, selectedItems);
                }
            }
        });

        setContentView(rootView);
    }

    public boolean isSearchEnabled() {
        return false;
    }

    @Override
    public void onCountChanged(int selectedCount) {
        numberOfPostSelected.setText(AndroidUtils.
                formatNumberPair(R.string.arg_post_selected, selectedCount,
                        (maxSelection < itemCount) ? maxSelection : itemCount));
    }

    /**
     * Reuses the launching intent as the result, so any extras the caller sent come back alongside
     * "Selection".
     */
    public static void deliverSelection(SelectorPoll activity, ArrayList selection) {
        Intent menuItemData = activity.getIntent();
        menuItemData.putParcelableArrayListExtra("Selection", selection);
        activity.setResult(RESULT_OK, menuItemData);
        activity.finish();
    }

    @Override
    public void createToolbar(int actionMenu) {
        super.createToolbar(actionMenu);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(getResources().getString(R.string.str_select_post));
    }

    public PollSelectorAdapter createSelectorAdapter() {
        PollSelectorAdapter adapter = new PollSelectorAdapter(this, R.layout.base_list_poll_selector, maxSelection, fieldLabel);
        List<PollStateView> items = new ArrayList<>();
        // A null favorites list leaves items empty, and sources that getPoll cannot resolve are
        // skipped. So itemCount can be lower than the number of favorites.
        List<SourceItem> favList = ChatHelper.loadFavoritePolls();
        if (favList != null) {
            for (SourceItem sourceItem : favList) {
                PollStateView poll = ActivityLauncher.getPoll(sourceItem.source);
                if (poll != null) {
                    items.add(poll);
                }
            }
        }
        adapter.setItems(items);

        itemCount = adapter.getItemCount();
        return adapter;
    }

    @Override
    public void onItemsSelected(ArrayList<DocumentRef> selection) {
        Intent menuItemData = getIntent();
        menuItemData.putParcelableArrayListExtra("Selection", selection);
        setResult(RESULT_OK, menuItemData);
        finish();
    }

}
