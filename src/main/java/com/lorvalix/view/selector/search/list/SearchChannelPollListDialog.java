/*
 * Shows a prepared list of polls in a dialog-sized window, lets the user pick some, and returns
 * them along with the cell path the window was opened for. registerActions sizes and styles the
 * window, builds the adapter, and wires the Done button to a PollDoneClickListener. It then fills
 * the list from the shared SelectedPostsHolder.selectedPosts. The adapter calls onCountChanged to
 * refresh the counter and onItemsSelected to finish with the "Selection" and "CellPath" extras.
 */
package com.lorvalix.view.selector.search.list;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import app.ui.AppLogger;
import app.cart.view.DocumentRef;
import app.contact.activity.ActionBarActivityBase;
import app.poll.vote.PollStateView;
import app.selector.poll.adapter.PollSelectorAdapter;
import app.ui.AndroidUtils;
import selector.search.poll.PollDoneClickListener;
import selector.search.poll.SelectedPostsHolder;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

public class SearchChannelPollListDialog extends ActionBarActivityBase implements PollSelectorAdapter.PollSelectionListener {

    public PollSelectorAdapter adapter;
    public EmojiTextView emptyView;
    public TextView numberOfPostSelected;
    public View bottomBar;
    public Bundle cellPath;
    public int maxSelection = 0;
    public String fieldLabel;

    @Override
    public void registerActions(IntentFilter filter) {
        SearchChannelPollListDialog.this.overridePendingTransition(R.anim.zoom_in, 0);
        // Width is the screen width minus a double gap, and height is 75% of the screen height.
        // For example, 1080 wide with a 32 gap and 2000 high gives 1048 by 1500; multiplying
        // before dividing avoids integer truncation of the percentage.
        int width = (int) (AndroidUtils.getScreenWidth() - getResources().getDimension(R.dimen.default_double_gap));
        int height = (AndroidUtils.getScreenHeight() * 75) / 100;

        // A failure here is only logged, so the activity still opens with its default window.
        try {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getWindow().setLayout(width, height);
        } catch (Exception e) {
            AppLogger.logError(e, "Dialog background set failed");
        }

        // Kept only to be echoed back in the result, so the caller can tell which cell the picks
        // belong to.
        cellPath = getIntent().getBundleExtra("CellPath");
        maxSelection = getIntent().getIntExtra("maxSelection", 0);
        fieldLabel = getIntent().getStringExtra("fieldLabel");

        adapter = new PollSelectorAdapter(this, R.layout.search_item_list_dialog, maxSelection, fieldLabel);
        View rootView = adapter.inflateView();
        rootView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        setContentView(rootView);

        emptyView = (EmojiTextView) rootView.findViewById(R.id.emptyView);
        ((EmojiTextView) rootView.findViewById(R.id.title)).setText(fieldLabel);
        bottomBar = rootView.findViewById(R.id.bottomBar);
        numberOfPostSelected = (TextView) rootView.findViewById(R.id.numberOfPostSelected);
        rootView.findViewById(R.id.btnDone).setOnClickListener(new PollDoneClickListener(this));

        // The list shown is whatever the holder contains when this activity starts.
        List<PollStateView> selectedPosts = SelectedPostsHolder.selectedPosts;
        updateEmptyView(selectedPosts);

        adapter.setItems(selectedPosts);
        int selectedPostCount = selectedPosts.size();

        // The bottom bar appears only with at least one post and a limit above 1. The counter
        // starts at 0 of the smaller of the limit and the post count.
        if (selectedPostCount > 0 && maxSelection > 1) {
            numberOfPostSelected.setText(AndroidUtils.formatNumberPair(R.string.arg_post_selected, 0, (maxSelection < selectedPostCount) ? maxSelection : selectedPostCount));
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCountChanged(int selectedCount) {
        updateSelectedCount(selectedCount);
    }

    public void updateSelectedCount(int count) {
        // Caps with the adapter's current item count. For example, a limit of 5 with 3 items shows
        // count and 3.
        int itemCount = adapter.getItemCount();
        numberOfPostSelected.setText(AndroidUtils.
                formatNumberPair(R.string.arg_post_selected, count,
                        (maxSelection < itemCount) ? maxSelection : itemCount));
    }

    public void updateEmptyView(List<PollStateView> items) {
        // A null list hides the empty view, as a non-empty one does; only an empty list shows it.
        emptyView.setVisibility((items != null && items.isEmpty()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemsSelected(ArrayList<DocumentRef> selection) {
        Intent menuItemData = getIntent();
        menuItemData.putParcelableArrayListExtra("Selection", selection);
        menuItemData.putExtra("CellPath", cellPath);
        setResult(RESULT_OK, menuItemData);
        finish();
    }
}
