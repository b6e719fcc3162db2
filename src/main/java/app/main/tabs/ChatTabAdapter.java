/*
 * Shows one chat list of the main screen in a RecyclerView. The loader supplies the chats, a
 * TermFilter over it supplies the rows the adapter binds, and handleIntent refreshes both on
 * broadcast actions. Each bind reads live state from the service (recent entry, cached last
 * message, presence, typing, badge count and chat handler) and may post a task to load a missing
 * last message. Clicks are forwarded to the host activity, which must implement
 * ItemSelectionListener.
 */
package app.main.tabs;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.chat.store.ChatMessage;
import app.contact.activity.ActionBarActivityBase;
import app.library.tree.FilterNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemType;
import app.library.tree.SourcedItem;
import app.main.recent.RecentListLoader;
import app.main.tabs.channels.ChannelQuery;
import app.notify.contact.ContactEntry;
import app.recent.cache.CacheEvictTask;
import app.recent.cache.RecentChatEntry;
import app.sync.model.SyncItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.util.DateUtils2;

import com.lorvalix.R;

/**
 * A chat list tab of the main screen (channels or recent chats): one row per chat with its name,
 * last message and its time (else its presence), typing status, unread count and photo. Clicks go
 * to the host as ItemSelectionListener callbacks, like the pins tab. The rows come from a filter
 * node over the tab's loader, so a search query narrows them.
 */
public class ChatTabAdapter extends SelectableAdapter implements SelectableAdapter.SelectionListener
{
    public final ItemContainer loader;
    public final FilterNode filter;
    public boolean searchActive = false;

    public ChatTabAdapter(ActionBarActivityBase activity, ItemContainer loader)
    {
        super(activity, R.layout.main_view_chats, null);
        this.loader = loader;
        // Search goes through this filter, and rows are bound from it rather than from the loader
        // directly.
        filter = new FilterNode.TermFilter(loader);
    }

    @Override
    public View inflateView()
    {
        View layout = createView(true);
        // The data source is set after the view is created, and it is the filter, not the loader.
        setDataSource(filter);
        return layout;
    }

    @Override
    public void handleIntent(Intent intent)
    {
        // Any change to chats, messages, presence or facets redraws the list from its loader.
        String action = intent.getAction();
        if ("RefreshFacet".equals(action) || "RefreshFacets".equals(action))
        {
            // The lists follow the enterprise now shown.
            Token facetChat = SyncService.INSTANCE.enterpriseCentral.getFacetChat();
            // The facet chat is stored on the loader before the refresh below. Both facet actions
            // start with Refresh, so the same intent then reloads with the new enterprise.
            if (loader instanceof ChannelQuery)
                ((ChannelQuery) loader).anchor = facetChat;
            else if (loader instanceof RecentListLoader)
                ((RecentListLoader) loader).account = facetChat;
        }
        // Any action starting with Refresh, or GroupCreated, reloads the list; other actions, and
        // a null one, are ignored.
        if (action != null && (action.startsWith("Refresh") || "GroupCreated".equals(action)))
        {
            refresh();
        }
    }

    @Override
    public View getEmptyView()
    {
        // The main empty text shows without a search, the "nothing found" text during one.
        View main = rootView.findViewById(R.id.emptyView_main);
        View selector = rootView.findViewById(R.id.emptyView_selector);
        // searchActive starts false, so the main empty text shows until a search sets it.
        main.setVisibility(searchActive ? View.GONE : View.VISIBLE);
        selector.setVisibility(searchActive ? View.VISIBLE : View.GONE);
        return rootView.findViewById(R.id.emptyView);
    }

    @Override
    public int getItemViewType(int position)
    {
        Item item = getSelectableItem(position);
        // Plain rows get type 28. An expandable item yields its ItemType code, which
        // onCreateViewHolder rejects.
        return item.isExpandable() ? ((ItemType) item).code : 28;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Only plain chat rows have a holder; any other view type fails at once, with the type in
        // the message.
        if (viewType != 28)
            throw new IllegalArgumentException("ViewType = " + viewType);
        return new ListItemHolder(parent, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ListItemHolder row = (ListItemHolder) holder;
        Token chatId = ((SourcedItem) getSelectableItem(position)).getSource();
        String label = SyncCentral.getDisplayLabel(chatId);
        // A chat without a label is highlighted as an empty string rather than null.
        AndroidUtils.highlightMatches(filter, row.topLeft, label == null ? "" : label);

        // The chat's last message and its time (a typing contact's status takes the message's place);
        // a last message not loaded yet is loaded on the service thread, whose refresh redraws the row.
        RecentChatEntry recent = (RecentChatEntry) SyncService.INSTANCE.recentChatCentral.getEntry(chatId);
        ChatMessage last = recent == null ? null : SyncService.INSTANCE.messages.getCachedMessage(chatId, recent.msgRowId);
        // A load is posted only when the entry points at a message (rowId not -1) that is not
        // cached yet; a missing entry posts nothing.
        if (last == null && recent != null && recent.msgRowId != -1)
            SyncService.postNormal("ChatTabAdapter.loadLastMessage", new CacheEvictTask(SyncService.INSTANCE.recentChatCentral, recent));
        String status = SyncService.INSTANCE.presenceManager.getStatusText(chatId, false);
        boolean typing = SyncService.INSTANCE.presenceManager.typingTracker.getTypingText(chatId) != null;
        // While a contact is typing, or when no last message is cached, the presence status shows
        // instead; a null status gives empty text.
        row.bottomLeft.setText(last != null && !typing ? last.payload.getUrl() : status == null ? "" : status);
        // Without a cached last message the time slot is empty.
        row.topRight.setText(last == null ? "" : DateUtils2.formatRelative(last.timestamp));

        int unread = SyncService.INSTANCE.dbBadgeCentral.countFor(null, chatId);
        // When the count is 0 or less the badge is hidden, not just left blank.
        row.bottomRight.setText(unread > 0 ? String.valueOf(unread) : "");
        row.bottomRight.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);

        SyncItem chat = SyncCentral.getChatHandler(chatId);
        // Contact chats bind their own photo and details; other chats load a photo from the token,
        // with the label passed along.
        if (chat instanceof ContactEntry)
            row.bindItem(chat);
        else
            row.loadPhoto(null, chatId, label);
    }

    @Override
    public void onItemClick(SelectableViewHolder holder, int position, boolean selected)
    {
        Item item = getSelectableItem(position);
        ((ItemSelectionListener) hostActivity).onItemDeselected(recyclerView, item, selected);
    }

    @Override
    public void onItemLongClick(SelectableViewHolder holder, int position, boolean selected)
    {
        Item item = getSelectableItem(position);
        ((ItemSelectionListener) hostActivity).onItemSelected(recyclerView, item, selected);
    }
}
