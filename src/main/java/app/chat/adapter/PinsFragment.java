/*
 * Adapter for the pinned-chats list. refreshFacets builds a RecentsListLoader for the enterprise
 * chat facet, wraps it in a TermFilter and sets it as the data source. refresh reloads the list
 * and, when the host is MainActivity, also writes the facet's unread count onto the PIN tab
 * indicator. Clicks and long clicks are forwarded to the host activity, which must implement
 * ItemSelectionListener. Only view type 28 has a holder, ChatItemViewHolder; any other type makes
 * onCreateViewHolder throw.
 */
package app.chat.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.enterprise.EnterpriseCentral;
import app.library.tree.FilterNode;
import app.library.tree.Item;
import app.library.tree.ItemType;
import app.library.tree.SourcedItem;
import app.notify.badge.DbBadgeCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ChatHelper;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.contact.activity.ActionBarActivityBase;
import app.dialog.PreloadScrollListener;
import app.main.tabs.ChatItemActionHandler;
import app.main.tabs.ItemSelectionListener;
import app.main.tabs.MainFabController;
import app.main.tabs.MainPagerAdapter;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.main.MainActivity;

public class PinsFragment extends SelectableAdapter implements SelectableAdapter.SelectionListener
{
    /**
     * While true, selection is disabled and the selector empty view is used instead of the main
     * one.
     */
    public boolean searchActive = false;

    public PinsFragment(ActionBarActivityBase activity)
    {
        super(activity, R.layout.main_view_pins, null);
    }

    @Override
    public PreloadScrollListener createScrollListener(RecyclerView view) { return new ChatItemActionHandler(view); }

    @Override
    public int getEmptyThreshold() { return 0; }

    @Override
    public void onItemLongClick(SelectableViewHolder holder, int position, boolean selected)
    {
        // Long click maps to onItemSelected. A host that is not an ItemSelectionListener raises
        // ClassCastException here and in onItemClick.
        Item item = getSelectableItem(position);

        ((ItemSelectionListener) hostActivity).onItemSelected(recyclerView, item, selected);
    }

    @Override
    public void onItemClick(SelectableViewHolder holder, int position, boolean selected)
    {
        // A plain click is reported as onItemDeselected, with the same selected flag the adapter
        // passed in.
        Item item = getSelectableItem(position);

        ((ItemSelectionListener) hostActivity).onItemDeselected(recyclerView, item, selected);
    }

    @Override
    public void handleIntent(Intent intent)
    {
        // A string switch throws NullPointerException on a null action. Actions not listed here
        // are ignored.
        switch (intent.getAction())
        {
            case "RefreshRecents":
            case "RefreshPoll":
            case "RefreshMessage":
            case "RefreshMessages":
            case "RefreshPollList":
                refresh();
                break;
            case "RefreshFacet":
            case "RefreshFacets":
                // Facet changes rebuild the data source, because the facet token decides which
                // polls the loader keeps.
                refreshFacets();
                break;
        }
    }

    @Override
    public void refresh()
    {
        // The list is refreshed first. Hosts other than MainActivity get only that and no badge
        // update.
        super.refresh();

        if (hostActivity instanceof MainActivity)
        {
            final ActionBarActivityBase activity = hostActivity;

            EnterpriseCentral enterprise = SyncService.INSTANCE.enterpriseCentral;
            Token facetTag = enterprise.getFacetChat();

            DbBadgeCentral badger = SyncService.INSTANCE.dbBadgeCentral;
            badger.fireReloadIfPending();

            // The unread count is read after fireReloadIfPending, for the same facet token the
            // loader uses.
            int votes = badger.getUnreadCount(facetTag);

            MainActivity main = (MainActivity) activity;
            MainFabController fabControl = main.bottomBarController;

            // The tab index comes from the tab controller. getTabView can return null, for example
            // if the PIN tab is absent, so the badge is skipped then.
            View tab = fabControl.getTabView(main.tabController.indexOfTab(MainPagerAdapter.TabType.PIN));

            if (tab != null)
            {
                EmojiTextView indicator = tab.findViewById(R.id.indicator);

                ChatHelper.setVoteCount(indicator, votes);
            }
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        Item item = getSelectableItem(position);

        // Example: a plain SourcedItem gives 28; an expandable item is cast to ItemType and
        // reports its own code, so expandable items must be ItemType instances.
        return item.isExpandable() ? ((ItemType) item).code : 28;
    }

    @Override
    public View inflateView()
    {
        View layout = createView(true);

        // recyclerView is used only after createView, which has to have set it up.
        recyclerView.setBackgroundColor(recyclerView.getResources().getColor(R.color.bkg_secondary));

        return layout;
    }

    @Override
    public View getEmptyView()
    {
        // Exactly one empty view is returned and the other is hidden. The main one is used when no
        // search is active and the toolbar input is not ready; otherwise the selector view is
        // used.
        if (!searchActive && !AndroidUtils.isInputReady(hostActivity.getToolbar()))
        {
            rootView.findViewById(R.id.emptyView_selector).setVisibility(View.GONE);
            return rootView.findViewById(R.id.emptyView_main);
        }
        else
        {
            rootView.findViewById(R.id.emptyView_main).setVisibility(View.GONE);
            return rootView.findViewById(R.id.emptyView_selector);
        }
    }

    @Override
    public boolean isSelectionDisabled() { return searchActive; }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        Item item = getSelectableItem(position);

        // Expandable items are skipped, so only type-28 rows are bound.
        if (!item.isExpandable())
            ((ChatItemViewHolder) holder).bind(hostActivity, (SourcedItem) item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        switch (viewType)
        {
            case 28:
                return new ChatItemViewHolder(parent, this);

            default:
                throw new IllegalArgumentException("ViewType = " + viewType);
        }
    }

    public void refreshFacets()
    {
        EnterpriseCentral enterprise = SyncService.INSTANCE.enterpriseCentral;
        Token facetTag = enterprise.getFacetChat();

        // No include or exclude sets and forceInclude false: the loader applies only its facet and
        // ownership rules.
        RecentsListLoader root = new RecentsListLoader(facetTag, null, null, false);
        setDataSource(new FilterNode.TermFilter(root));
    }
}
