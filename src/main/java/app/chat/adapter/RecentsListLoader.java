/*
 * An item group with one child: the favourite polls, filtered for the current facet. refresh loads
 * the favourites through ChatHelper and keeps each poll that passes the ownership test and the
 * include and exclude sets. Each kept poll gets its display label. The list is sorted by name only
 * when the enterprise facet allows it, then stored as the single child before the base refresh
 * runs.
 */
package app.chat.adapter;

import app.channel.list.ListParams;
import app.channel.list.NameComparator;
import app.db.roster.RosterFilter;
import app.enterprise.EnterpriseCentral;
import app.enterprise.EnterpriseFacet;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemList;
import app.library.tree.SearchableItem;
import app.library.tree.SourceItem;
import app.poll.vote.PollState;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.ui.util.ChatHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecentsListLoader extends ItemGroup
{
    public HashSet<Token> includedChats;
    public HashSet<Token> excludedChats;
    public final boolean forceInclude;

    public final Token account;

    public RecentsListLoader(Token account, HashSet<Token> includedChats, HashSet<Token> excludedChats, boolean forceInclude)
    {
        // One child slot, filled by refresh.
        super(new ItemContainer[1]);

        this.includedChats = includedChats;
        this.excludedChats = excludedChats;
        this.forceInclude = forceInclude;

        this.account = account;
    }

    @Override
    public void refresh()
    {
        // A new slot array is built on every refresh, so earlier results never leak into the new
        // list.
        ItemContainer[] lists = new ItemContainer[1];

        ListParams params = new ListParams(account, includedChats, excludedChats, forceInclude);
        Token anchor = params.anchor;

        EnterpriseCentral ec = SyncService.INSTANCE.enterpriseCentral;
        // The facet is resolved from params.anchor, which ListParams derives, not directly from
        // account.
        EnterpriseFacet facet = ec.getFacetFor(anchor);

        byte key = 106;
        // The theme for this key must be a RosterFilter, or the cast fails. Its size sizes the
        // list, and it answers the blocked-owner checks.
        RosterFilter roster = (RosterFilter) ActivityLauncher.getPollTheme(key);
        List<SearchableItem> items = new ArrayList<>(roster.size());

        List<SourceItem> recents = ChatHelper.loadFavoritePolls();

        if (recents != null)
        {
            for (SourceItem poll : recents)
            {
                Token pollId = poll.source;
                PollState ps = ActivityLauncher.getPoll(pollId);
                // getPoll must return a state for every favourite, or this dereference throws.
                Token ownerId = ps.enterpriseId;

                // without a facet: unowned or unblocked owners; with a facet: owned by the facet's chat
                boolean show =
                        facet == null && ownerId == null ||
                        facet == null && !roster.isBlocked(ownerId) ||
                        facet != null && Token.equalsNullSafe(ownerId, facet.getChatId());

                // A hidden poll is skipped unless params.expanded is set. Example: a shown poll in
                // the excluded set is still skipped, and with a non-null included set, only polls
                // in it survive; a null set filters nothing.
                if (show || params.expanded)
                {
                    if (params.excluded != null && params.excluded.contains(pollId)) continue;
                    if (params.included != null && !params.included.contains(pollId)) continue;
                }
                else continue;

                String label = SyncCentral.getDisplayLabel(pollId);
                SourceItem source = new SourceItem(pollId);
                SearchableItem item = new SearchableItem(source, label);
                items.add(item);
            }
        }

        EnterpriseCentral enterprise = SyncService.INSTANCE.enterpriseCentral;
        // Without a facet, or when the facet forbids sorting, polls keep the order
        // loadFavoritePolls returned.
        if (enterprise.hasFacet() && enterprise.getFacet().canSortChats())
            Collections.sort(items, new NameComparator(params));

        lists[0] = new ItemList(items);

        wrapSource(lists, 0);

        // children is filled before the base refresh runs on it.
        super.refresh();
    }

    private void wrapSource(ItemContainer[] lists, int index)
    {
        ItemContainer list = lists[index];

        children[index] = list == null ? null : list;
    }
}
