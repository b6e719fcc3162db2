/*
 * Lists chats from a ChatListLoader and returns the tapped chat's source token as an encoded
 * "ContactId" extra. registerActions subscribes to four refresh broadcasts and registers a
 * ChannelBrowser page handler. It then builds and refreshes the loader and sets an ItemGroup over
 * the loader's first source as the presenter's data. Broadcasts and network reconnects both call
 * presenter.refreshOnIdle. GroupAdapter builds ListItemHolder rows for view type 29 and binds
 * current entries with a highlighted title. Other chats get profile text and photo from their sync
 * handler; the signed-in user's own entry gets the favorite cache status and its own photo.
 */
package com.lorvalix.view.selector.group;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.ui.util.ActivityLauncher;
import app.sync.model.SyncItem;
import app.library.tree.FilterNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemType;
import app.library.tree.SearchableItem;
import app.library.tree.SourcedItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.notify.contact.ContactEntry;
import app.ui.AndroidUtils;
import app.contact.activity.ActionToolbar;
import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.ui.selector.BaseListActivity;
import app.ui.selector.BaseListAdapter;
import app.chat.loader.ChatListLoader;
import app.chat.forward.ChannelBrowser;
import app.token.Token;

public class SelectorGroup extends BaseListActivity implements ActionToolbar.SearchListener
{
    /**
     * Kept as a field so the loader built in registerActions outlives that call.
     */
    public ChatListLoader contactsSource;

    @Override
    public void registerActions(IntentFilter intentFilter)
    {
        // Intent actions
        intentFilter.addAction("RefreshSingles");
        // All four actions lead to onBroadcast, which refreshes the list the same way whatever
        // action arrived.
        intentFilter.addAction("RefreshGroups");
        intentFilter.addAction("RefreshSingle");
        intentFilter.addAction("RefreshGroup");

        registerPageHandler(new ChannelBrowser());

        super.registerActions(intentFilter);

        // Fast scroll
        AndroidUtils.setupFastScroll(this, presenter.recyclerView, presenter.rootView);

        // Data loading happens here rather than at start, as shouldRefreshOnResume returns false.
        contactsSource = new ChatListLoader(false, ActivityLauncher.getSingleUserId(), null, null, false, true, false, false, true, false, false, false);

        // Populate data set
        ItemContainer[] headGroups = new ItemContainer[1];
        // The loader is refreshed before its first source is read, so the ItemGroup is built from
        // the loaded chats.
        contactsSource.refresh();
        // Only the loader's first source goes into the group, as the single element of the array.
        headGroups[0] = contactsSource.getFirstSource();
        ItemGroup contacts = new ItemGroup(headGroups);

        presenter.setDataSource(contacts);
    }

    @Override
    public void onSearchQueryChanged(String query)
    {
        applySearchQuery(query);
    }

    @Override
    public void onSearchAction()
    {
    }

    @Override
    public void onSearchToggled(boolean isExpanded)
    {
    }

    @Override
    public void createToolbar(int layoutId)
    {
        super.createToolbar(layoutId);

        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
    }

    @Override
    public SelectableAdapter createPresenter()
    {
        return new GroupAdapter(this);
    }

    @Override
    public void onNetworkConnected()
    {
        // A reconnect schedules a refresh for when the presenter is idle instead of reloading at
        // once.
        presenter.refreshOnIdle();
    }

    @Override
    public boolean shouldRefreshOnResume()
    {
        return false;
    }

    @Override
    public void onBroadcast(Intent intent)
    {
        // The intent's action and extras are not read; every registered broadcast triggers the
        // same idle refresh.
        presenter.refreshOnIdle();
    }

    public class GroupAdapter extends BaseListAdapter
    {
        public GroupAdapter(SelectorGroup activity)
        {
            super(activity, false);
        }

        @Override
        public void bindItemToHolder(SelectableViewHolder rawHolder, Item item)
        {
            // Expandable items are headers and get no chat binding.
            if (item.isExpandable())
                return;

            SearchableItem searchResult = (SearchableItem) item;
            SourcedItem searchResultResult = (SourcedItem) searchResult.item;

            // Entries that are not current are left unbound.
            if (!searchResultResult.isCurrent())
                return;

            // The source token identifies the chat and is compared below with the signed-in user's
            // id.
            Token contactId = searchResultResult.getSource();

            // The holder
            ListItemHolder chatHolder = (ListItemHolder) rawHolder;

            // Checked flag
            chatHolder.setSelectedState(selection.contains(searchResultResult));

            // Hide the center button
            chatHolder.setCenterButtonVisible(false);

            // Show the highlighted title instead of the plain one
            chatHolder.topLeft.setVisibility(View.GONE);
            chatHolder.topLeft2.setVisibility(View.VISIBLE);
            AndroidUtils.highlightMatches((FilterNode) dataSource, chatHolder.topLeft2, searchResult.label);

            // Other chats take their text and photo from their sync handler; the user's own entry
            // uses the status from the favorite cache.
            if (!Token.equalsNullSafe(ActivityLauncher.getSingleUserId(), contactId))
            {
                SyncItem group = SyncCentral.getChatHandler(contactId);
                // With no handler for this token, the bottom text and the photo are not set.
                if (group != null)
                {
                    // Assumes the handler returned for a chat is a ContactEntry; other SyncItem
                    // types would make this cast throw.
                    ActivityLauncher.setEmojiText(chatHolder.bottomLeft, ((ContactEntry) group).profile.spannable);

                    // Load image if present
                    chatHolder.bindItem(group);
                }
            }
            else
            {
                ActivityLauncher.setEmojiText(chatHolder.bottomLeft, ActivityLauncher.getFavoriteCache().getStatusValue().spannable);

                // Load image if present
                chatHolder.refreshPhoto();
            }
        }

        @Override
        public void onItemClick(SelectableViewHolder rawHolder, int position, boolean nonEmpty)
        {
            Item item = getSelectableItem(position);
            SourcedItem entry = (SourcedItem) item;

            // Only a current entry produces a result; the delayed finish below is posted in either
            // case.
            if (entry.isCurrent())
            {
                // Return selected entry
                Intent localIntent = SelectorGroup.this.getIntent();
                ActivityLauncher.putEncodedUserExtra(localIntent, "ContactId", entry.getSource());
                SelectorGroup.this.setResult(-1, localIntent);
                SelectorGroup.this.finish();
            }

            // Close again after a short delay
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    hostActivity.finish();
                }
            };
            // hostActivity is finished 300 ms later on the main thread. For an entry that is not
            // current, this closes the activity without a result being set here.
            AndroidUtils.mainHandler.postDelayed(r, 300L);
        }

        @Override
        public int getItemViewType(int position)
        {
            // Headers report the code of their ItemType; all other items use type 29, which
            // onCreateViewHolder maps to a ListItemHolder.
            Item item = getSelectableItem(position);

            // Header items carry their own view type
            return item.isExpandable() ? ((ItemType) item).code : 29;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeId)
        {
            RecyclerView.ViewHolder viewHolder;

            switch (typeId)
            {
                // Row holders put bottomLeft in compactMode.
                case 29:
                    // Contact holder
                    viewHolder = ListItemHolder.create(parent, this, false);
                    ((ListItemHolder) viewHolder).bottomLeft.compactMode = true;
                    break;
                default:
                    // Types other than 29 are not handled here and raise IllegalArgumentException
                    // naming the type.
                    throw new IllegalArgumentException("ViewType = " + typeId);
            }

            return viewHolder;
        }
    }
}
