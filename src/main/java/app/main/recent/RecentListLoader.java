/*
 * Builds the single section of recent chats. refresh collects pinned and recent chat tokens in
 * order, drops those that accepts rejects or that lie outside the account's enterprise, asks the
 * service for chats it does not know yet, and stores the result as the group's only child. The
 * flags set at construction stay fixed, while account and the two token sets can change.
 * ChatTabAdapter changes account when the shown enterprise changes, so the next refresh follows
 * it.
 */
package app.main.recent;

import app.enterprise.EnterpriseFacet;
import app.library.tree.ExpandableNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemList;
import app.library.tree.ItemType;
import app.library.tree.SearchableItem;
import app.library.tree.SourceItem;
import app.notify.badge.DbBadgeCentral;
import app.sync.chat.SyncChatHandler;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tree group with one slot: the user's recent chats, newest first, screened by the flags given at
 * construction. With an account (an enterprise chat) only that enterprise's chats are listed.
 */
public class RecentListLoader extends ItemGroup
{
    public static Item[] sources = new Item[] { ItemType.RECENT };
    /**
     * This flag is reused by every refresh, so the wrapper keeps its collapsed state across
     * reloads.
     */
    public AtomicBoolean[] sourceFlags = new AtomicBoolean[] { new AtomicBoolean() };

    public final boolean useSourceWrappers;
    public HashSet<Token> includedChats;
    public HashSet<Token> excludedChats;
    public final boolean onlyUnread;
    public final boolean includeArchived;
    public final boolean excludePolls;
    public final boolean excludeFacets;
    public final boolean includeUsers;
    public final boolean includeGroups;
    public final boolean includeChannels;
    public final boolean filterHidden;
    public final boolean requireHandler;
    public Token account;
    public final boolean pinnedFirst;
    public final boolean reverseOrder;

    public RecentListLoader(boolean useSourceWrappers, HashSet<Token> includedChats, HashSet<Token> excludedChats,
                            boolean onlyUnread, boolean includeArchived, boolean excludePolls, boolean excludeFacets,
                            boolean includeUsers, boolean includeGroups, boolean includeChannels, boolean filterHidden,
                            boolean requireHandler, Token account, boolean pinnedFirst, boolean reverseOrder)
    {
        // There is one child slot, and only refresh fills it.
        super(new ItemContainer[sources.length]);
        this.useSourceWrappers = useSourceWrappers;
        this.includedChats = includedChats;
        this.excludedChats = excludedChats;
        this.onlyUnread = onlyUnread;
        this.includeArchived = includeArchived;
        this.excludePolls = excludePolls;
        this.excludeFacets = excludeFacets;
        this.includeUsers = includeUsers;
        this.includeGroups = includeGroups;
        this.includeChannels = includeChannels;
        this.filterHidden = filterHidden;
        this.requireHandler = requireHandler;
        this.account = account;
        this.pinnedFirst = pinnedFirst;
        this.reverseOrder = reverseOrder;
    }

    public int size()
    {
        return getCount();
    }

    @Override
    public void refresh()
    {
        // The LinkedHashSet keeps each chat at its first position: a pinned chat that is also
        // recent stays among the pinned ones and is listed once.
        Set<Token> chats = new LinkedHashSet<>();
        Token[] pinned = SyncCentral.getPinnedContacts();
        if (pinnedFirst && pinned != null)
        {
            Collections.addAll(chats, pinned);
        }
        // The recent chats are fetched for the active enterprise in the stored preferences,
        // whatever account is; account only narrows them below.
        chats.addAll(SyncService.INSTANCE.recentChatCentral.getSortedChats(ActivityLauncher.getPrefStore().getActiveEnterprise()));

        // An enterprise account limits the list to the chats of that enterprise.
        Set<Token> enterpriseChats = null;
        EnterpriseFacet facet = account == null ? null : SyncService.INSTANCE.enterpriseCentral.getFacetFor(account);
        if (facet != null)
        {
            enterpriseChats = new HashSet<>();
            // addChatsOf fills the set with the enterprise's chats. With no account, or no facet
            // for it, no enterprise filter applies.
            DbBadgeCentral.addChatsOf(facet, enterpriseChats);
        }

        List<SearchableItem> items = new ArrayList<>(chats.size());
        for (Token chatId : chats)
        {
            if (!accepts(chatId) || (enterpriseChats != null && !enterpriseChats.contains(chatId)))
                continue;
            // Poll tokens are exempt: they are listed without a handler and are not subscribed
            // here.
            if (SyncCentral.getChatHandler(chatId) == null && !ProtocolConstants.isPollToken(chatId))
            {
                // An unknown chat is asked for, so it shows on a later refresh.
                SyncChatHandler.subscribe(chatId);
                // With requireHandler set, the chat is subscribed but left out of this refresh.
                if (requireHandler)
                    continue;
            }
            items.add(new SearchableItem(new SourceItem(chatId), SyncCentral.getDisplayLabel(chatId)));
        }
        // The list is reversed after filtering, so with pinnedFirst the pinned chats end up last.
        if (reverseOrder)
            Collections.reverse(items);

        // An empty result leaves the slot null rather than holding an empty list.
        ItemContainer list = items.isEmpty() ? null : new ItemList(items);
        children[0] = list == null ? null : useSourceWrappers ? new ExpandableNode(sources[0], list, sourceFlags[0]) : list;

        super.refresh();
    }

    /**
     * The include set is checked before the exclude set; a null set does not filter.
     */
    public boolean accepts(Token chatId)
    {
        if (includedChats != null && !includedChats.contains(chatId)) return false;
        if (excludedChats != null && excludedChats.contains(chatId)) return false;
        // Each remaining check rejects one state or token kind, and a chat is listed only if all
        // of them pass; a chat in both token sets is rejected by the exclude check above.
        if (!includeArchived && SyncCentral.isArchived(chatId)) return false;
        if (filterHidden && SyncCentral.isFlagged(chatId)) return false;
        if (excludePolls && ProtocolConstants.isPollToken(chatId)) return false;
        if (excludeFacets && ProtocolConstants.isFacetToken(chatId)) return false;
        if (!includeUsers && ProtocolConstants.isUserToken(chatId)) return false;
        if (!includeGroups && ProtocolConstants.isGroupToken(chatId)) return false;
        if (!includeChannels && ProtocolConstants.isChannelToken(chatId)) return false;
        // With onlyUnread set, only chats whose badge count, taken with a null first argument, is
        // above 0 are kept.
        return !onlyUnread || SyncService.INSTANCE.dbBadgeCentral.countFor(null, chatId) > 0;
    }
}
