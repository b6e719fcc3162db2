/*
 * Builds the chat list shown for a request. Candidate tokens come either from the roster users or
 * from the shown enterprise facet, and pinned contacts are added to them. Every candidate then
 * passes through the filters set in the constructor and lands in a channel list or a group list.
 * The requested ListMode picks one list, sorts it and moves the anchor chat to the front where
 * allowed, and stores it as an ItemList in result[0]. State is read from SyncService.INSTANCE and
 * SyncCentral on each call, and only GROUPS_AND_CHANNELS writes resultList.
 */
package app.channel.list;

import app.conversation.filter.ChannelVisibility;
import app.db.roster.RosterFilter;
import app.enterprise.EnterpriseCentral;
import app.enterprise.EnterpriseFacet;
import app.library.tree.ItemContainer;
import app.library.tree.ItemList;
import app.library.tree.SearchableItem;
import app.library.tree.SourceItem;
import app.model.ref.SearchKey;
import app.notify.contact.ChannelContact;
import app.sync.model.SyncItem;
import app.sync.model.GroupItem;
import app.sync.model.SyncConstants;
import app.sync.model.Tagged;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.sync.chat.SyncChatHandler;
import app.token.Token;
import app.ui.ThemeColorHelper;
import app.ui.util.ActivityLauncher;
import app.util.ArraySetBase;
import app.util.SortedArraySet;
import app.util.UnsortedArraySet;
import contact.ProtocolConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ItemListBuilder {

    public final boolean requireFavorite;
    public final boolean requireUnread;
    public final boolean filterHidden;
    public final Token anchorKey;
    public final boolean skipChannels;
    public final Set<Token> excludedKeys;
    public final Set<Token> includedKeys;
    public final boolean excludeSubscribed;
    public final boolean excludeLocked;
    public final boolean includeChildren;
    public final boolean excludeMatching;

    public ItemListBuilder(Token anchorKey,
                           Set<Token> excludedKeys,
                           Set<Token> includedKeys,
                           boolean skipChannels,
                           boolean filterHidden,
                           boolean requireFavorite,
                           boolean requireUnread,
                           boolean excludeSubscribed,
                           boolean dimFilter,
                           boolean excludeLocked,
                           boolean includeChildren,
                           boolean excludeMatching) {
        // dimFilter is not stored in any field; every other argument is kept as given, and the key
        // sets are kept by reference.
        this.anchorKey = anchorKey;
        this.excludedKeys = excludedKeys;
        this.includedKeys = includedKeys;
        this.skipChannels = skipChannels;
        this.filterHidden = filterHidden;
        this.requireFavorite = requireFavorite;
        this.requireUnread = requireUnread;
        this.excludeSubscribed = excludeSubscribed;
        this.excludeLocked = excludeLocked;

        this.includeChildren = includeChildren;
        this.excludeMatching = excludeMatching;
    }

    /**
     * Reorders items to follow the recent-chat order for anchorKey, with the theme's chat placed
     * first. It removes matched items from the caller's list and returns a new list. Example:
     * recent order [B, A], list [A, B, C] and anchor C give lookup B then A, and C is held back as
     * the anchor, so the result is [C, B, A]. If the anchor is A instead, the result is [A, B, C].
     */
    public final List<SearchableItem> nudgeAnchorItemToFront(List<SearchableItem> list) {
        SearchableItem anchorItem = null;
        final Token anchorChatId = Token.parseTokenOrNull(ThemeColorHelper.themeKey);
        // Items are placed in the order of the recent chats; items without an ordered key
        // follow in the order the list gives them.
        final List<Token> tokenOrder = SyncService.INSTANCE.recentChatCentral.getSortedChats(anchorKey);

        // A LinkedHashMap keeps insertion order, and a second item with the same source replaces
        // the value but keeps the first position.
        final Map<Token, SearchableItem> lookup = new LinkedHashMap<Token, SearchableItem>();
        for (Token searchKey : tokenOrder) {
            for (SearchableItem item : list) {
                if (Token.equalsNullSafe(item.getSource(), searchKey)) {
                    if (!Token.equalsNullSafe(anchorChatId, item.getSource())) {
                        lookup.put(item.getSource(), item);
                        // Removing inside the for-each is allowed only because the break right
                        // after it ends the inner loop before the iterator runs again; without the
                        // break the list iteration would fail.
                        list.remove(item);
                    } else {
                        // the anchor item stays in the list and is picked up again below
                        anchorItem = item;
                    }
                    break;
                }
            }
        }
        // Items not in the recent order are added in list order, and the anchor, left in the list
        // above, is found here again.
        for (SearchableItem item : list) {
            if (!Token.equalsNullSafe(item.getSource(), anchorChatId)) {
                lookup.put(item.getSource(), item);
            } else {
                anchorItem = item;
            }
        }
        list = new ArrayList<SearchableItem>(lookup.values());
        if (anchorItem != null) {
            list.add(0, anchorItem);
        }
        return list;
    }

    public void buildItemList(ItemContainer[] result, ListMode mode) {
        ItemContainer container = null;
        final EnterpriseCentral enterpriseCentral = SyncService.INSTANCE.enterpriseCentral;
        List<Token> keyList;
        final ChannelVisibility filterScheme = SyncService.INSTANCE.visibilityFacade.channelVisibility;

        // The same facet check decides later whether lists are sorted, so the set type follows the
        // same rule.
        final boolean canSort = enterpriseCentral.hasFacet() && enterpriseCentral.getFacet().canSortChats();
        final ArraySetBase chatSet;
        if (canSort) {
            chatSet = new UnsortedArraySet();
        } else {
            chatSet = new SortedArraySet();
        }

        final Tagged roster = ActivityLauncher.getPollTheme((byte) 106);
        final EnterpriseFacet facet = enterpriseCentral.getFacetFor(anchorKey);
        // True when no anchor is given or when the anchor is not blocked in the roster filter;
        // when it is false and a facet exists, only that facet's chats are listed.
        final boolean enterpriseEnabled = anchorKey == null || !((RosterFilter) roster).isBlocked(anchorKey);

        if (facet == null || enterpriseEnabled) {
            // add roster contacts
            keyList = Arrays.asList(((RosterFilter) ActivityLauncher.getPollTheme((byte) 65)).getUsers());
            for (Token key : keyList) {
                SyncItem contact = SyncCentral.getChatHandler(key);
                // A roster user with no chat handler is only subscribed and is left out of this
                // build.
                if (contact == null) {
                    SyncChatHandler.subscribe(key);
                } else if (!SyncConstants.matchesKey(key)) {
                    SearchKey channelKey = ((ChannelContact) contact).channelKey;
                    Token enterpriseId = channelKey.getEnterpriseId();
                    EnterpriseFacet enterpriseFacet = enterpriseCentral.getFacetFor(enterpriseId);
                    // allow can be true only when excludeMatching is set.
                    boolean allow = excludeMatching && filterScheme.isAllowedForItem(enterpriseFacet, key);

                    // && binds tighter than ||, so the last three tests form a single clause. A
                    // contact is kept if any of these holds: allow is true, it has no enterprise,
                    // its enterprise is not blocked, or its key is neither type three, valid nor
                    // well-formed.
                    if (allow || enterpriseId == null || !((RosterFilter) roster).isBlocked(enterpriseId) || (!ProtocolConstants.hasTypeThree(key)) && !channelKey.isValid() && !channelKey.isWellFormed()) {
                        chatSet.add(key);
                    }
                }
            }
        } else {
            // add only allowed contacts
            if (!includeChildren) {
                // Without includeChildren every multicast of the facet is added with no visibility
                // check.
                Set<Token> keys = facet.facet.multicastsById.keySet();
                if (keys != null) {

                    for (Token k : keys) {
                        chatSet.add(k);
                    }
                }
            } else {
                // The capacity comes from the contact and admin chat counts and is only a size
                // hint; the list is filled from the multicast ids.
                List<Token> keys = new ArrayList<Token>(
                        facet.getContactChats().size() + facet.getAdminChats().size());
                keys.addAll(facet.facet.multicastsById.keySet());
                for (Token k : keys) {
                    if (filterScheme.isAllowedForItem(facet, k)) {
                        chatSet.add(k);
                    }
                }
            }
        }

        // pinned contacts: include those of the shown facet, or those of non-blocked enterprises when no facet is shown
        keyList = Arrays.asList(SyncCentral.getPinnedContacts());
        for (Token key : keyList) {
            SyncItem contact = SyncCentral.getChatHandler(key);
            if (contact != null) {
                Token enterpriseId = ((ChannelContact) contact).channelKey.getEnterpriseId();
                if (enterpriseId != null) {
                    // A pinned contact of a blocked enterprise is shown only inside that
                    // enterprise's facet. Any other pinned contact is shown only when no facet is
                    // chosen and the anchor is not blocked.
                    if (((RosterFilter) roster).isBlocked(enterpriseId)) {
                        if (facet != null && enterpriseId.equals(facet.getChatId())) {
                            chatSet.add(key);
                        }
                    } else if (facet == null && enterpriseEnabled) {
                        chatSet.add(key);
                    }
                } else if (facet == null && enterpriseEnabled) {
                    chatSet.add(key);
                }
            }
        }

        List<SearchableItem> groupsList = new ArrayList<SearchableItem>();
        List<SearchableItem> channelsList = new ArrayList<SearchableItem>();
        List<SearchableItem> combinedList = new ArrayList<SearchableItem>();

        // Filters run in order: hidden (only with filterHidden), archived, the included
        // allow-list, the excluded set, then a missing chat handler. Any failing test skips the
        // key without subscribing.
        for (Token key : chatSet.toArray()) {

            if (filterHidden && SyncCentral.isFlagged(key)) {
                continue; // hide invisibled contacts
            } else if (SyncCentral.isArchived(key)) {
                continue;
            }

            if (includedKeys != null && !includedKeys.contains(key)) {
                continue; // this key was not explicitly included
            } else if (excludedKeys != null && excludedKeys.contains(key)) {
                continue; // exclude the key that is excluded explicitly
            }

            SourceItem srcItem = new SourceItem(key);
            SearchableItem searchItem = null;

            SyncItem chat = SyncCentral.getChatHandler(key);
            if (chat != null) {
                searchItem = new SearchableItem(srcItem, chat.getName());
            } else {
                continue;
            }

            // Channel filters: requireUnread drops unsubscribed channels, requireFavorite keeps
            // subscribed or well-formed ones, excludeSubscribed drops subscribed ones and
            // excludeLocked drops valid keys. Setting both requireUnread and excludeSubscribed
            // therefore drops every channel.
            if (ProtocolConstants.isChannelToken(key)) {
                boolean subscribed = SyncCentral.isPollSubscribed(key);

                if (requireUnread && !subscribed) {
                    continue;
                }
                if (requireFavorite) {
                    if (subscribed) {
                        // no op
                    } else if (((ChannelContact) chat).channelKey.isWellFormed()) {
                        // a well-formed key counts as favorite
                    } else {
                        continue;
                    }
                }
                if (excludeSubscribed) {
                    if (subscribed) continue;
                }
                if (excludeLocked) {
                    if (((ChannelContact) chat).channelKey.isValid()) {
                        continue;
                    }
                }
                channelsList.add(searchItem); // possibly a channel
                combinedList.add(searchItem);
            } else {
                // Non-channel keys are kept only when their handler is a GroupItem, and
                // skipChannels drops these group items while leaving channel tokens alone.
                GroupItem group = null;
                if (chat instanceof GroupItem) {
                    group = (GroupItem) chat;
                }
                if (group != null && !skipChannels) {
                    groupsList.add(searchItem);
                    combinedList.add(searchItem);
                }
            }
        }

        // mode must not be null, since switching on a null enum throws NullPointerException. Each
        // case stores null in result[0] when its list is empty.
        switch(mode) {
            case GROUPS:
                // Group lists are always sorted by SearchableItem's natural order and never moved
                // for the anchor. groupsList is already empty when skipChannels is set, so the
                // container is then null.
                Collections.sort(groupsList);
                if (!skipChannels && !groupsList.isEmpty()) {
                    container = new ItemList(groupsList);
                } else {
                    container = null;
                }
                result[0] = container;
                break;

            case CHANNELS:
                // The sort test and the two nudge branches both come down to "no facet, or a facet
                // that cannot sort chats". A facet that sorts chats therefore keeps the set's
                // order with no anchor reordering.
                if (!enterpriseCentral.hasFacet() || !enterpriseCentral.getFacet().canSortChats()) {
                    Collections.sort(channelsList);
                }
                if (!enterpriseCentral.hasFacet()) {
                    channelsList = nudgeAnchorItemToFront(channelsList);
                } else if (enterpriseCentral.hasFacet() && !enterpriseCentral.getFacet().canSortChats()) {
                    channelsList = nudgeAnchorItemToFront(channelsList);
                }
                if (!channelsList.isEmpty()) {
                    container = new ItemList(channelsList);
                } else {
                    container = null;
                }
                result[0] = container;
                break;

            case GROUPS_AND_CHANNELS:
                if (!enterpriseCentral.hasFacet() || !enterpriseCentral.getFacet().canSortChats()) {
                    Collections.sort(combinedList);
                }
                if (!enterpriseCentral.hasFacet()) {
                    combinedList = nudgeAnchorItemToFront(combinedList);
                } else if (enterpriseCentral.hasFacet() && !enterpriseCentral.getFacet().canSortChats()) {
                    combinedList = nudgeAnchorItemToFront(combinedList);
                }
                if (!combinedList.isEmpty()) {
                    container = new ItemList(combinedList);
                } else {
                    container = null;
                }
                result[0] = container;
                // Only this mode updates resultList; the other modes leave its earlier value.
                this.resultList = combinedList;
                break;
        }
    }
    /**
     * Stays null until a GROUPS_AND_CHANNELS build runs, and it then holds the same list that was
     * wrapped into result[0].
     */
    public List<SearchableItem> resultList;

    public enum ListMode {
        GROUPS, CHANNELS, GROUPS_AND_CHANNELS
    }
}
