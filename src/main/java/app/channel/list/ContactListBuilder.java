/*
 * Builds the sorted contact list for a target token and wraps it into item lists. buildList
 * gathers candidate tokens either from the given contact records or from the roster users plus the
 * stranger set. It then filters the candidates and splits them into items whose names resolved and
 * items whose names did not. load calls buildList with no extra tokens and plan 0, keeps the
 * result in items and fills a two-slot results array. sortList orders each group by label,
 * optionally with the current user's entry first.
 */
package app.channel.list;

import app.contact.model.ContactRecord;
import app.enterprise.EnterpriseFacet;
import app.db.roster.RosterFilter;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemList;
import app.library.tree.SearchableItem;
import app.library.tree.SourceItem;
import app.localdb.storage.SetKind;
import app.net.io.BufferPool;
import app.sync.chat.SyncChatHandler;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.SortedArraySet;
import app.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContactListBuilder {
    public final Token target;
    /**
     * Tokens to drop; when included is non-null, only tokens inside it are kept (see buildList).
     */
    public final HashSet<Token> excluded;
    public final HashSet<Token> included;
    public final boolean live;
    public List<ContactRecord> filters;
    /**
     * List built by the last load call; replaced on every call.
     */
    public List<SearchableItem> items;
    public final boolean strict;
    public final boolean preferred;

    public ContactListBuilder(final Token target, final HashSet<Token> excluded, final HashSet<Token> included, final boolean live, final boolean strict, final boolean preferred, final List<ContactRecord> filters) {
        this.target = target;
        this.excluded = excluded;
        this.included = included;
        this.live = live;
        this.strict = strict;
        this.preferred = preferred;
        this.filters = filters;
    }

    /**
     * results needs at least two slots. Slot 0 is null when no item survives, so callers can tell
     * an empty list from a filled one. Slot 1 is written only when live is false and is otherwise
     * left untouched.
     */
    public void load(final ItemContainer[] results) {
        this.items = ContactListBuilder.buildList(this.target, this.excluded, this.included, null, null, this.strict, this.preferred, 0, this.filters);
        results[0] = this.items.isEmpty() ? null : new ItemList(this.items);
        if (!this.live) {
            results[1] = new ItemList() {
                @Override
                public void refresh() {
                    final List<SearchableItem> tokens = SyncService.INSTANCE.listStore.getItems();
                    if (tokens != null) {
                        ContactListBuilder.sortList(tokens, true);
                    }
                    final List<? extends Item> old = this.items;
                    this.items = tokens;
                }
            };
        }
    }

    /**
     * Sorts in place by label, ignoring case. With simpleMode false, an item whose source is the
     * current user compares lowest: labels "bob", "Al" and the user's "Zoe" sort to Zoe, Al, bob.
     */
    public static void sortList(final List<SearchableItem> items, final boolean simpleMode) {
        Collections.sort(items, new Comparator<SearchableItem>() {
            @Override
            public int compare(final SearchableItem item1, final SearchableItem item2) {
                final Token me = ActivityLauncher.getSingleUserId();
                // unless in simple mode, the current user's own entry is pinned to the top
                return !simpleMode && (Token.equalsNullSafe(item1.getSource(), me) || Token.equalsNullSafe(item2.getSource(), me))
                        ? (Token.equalsNullSafe(item1.getSource(), me) ? Integer.MIN_VALUE : Integer.MAX_VALUE)
                        : Utils.compareStringsIgnoreCase(item1.label, item2.label);
            }
        });
    }

    public static List<SearchableItem> buildList(final Token target, final Set<Token> excluded, final Set<Token> included, final Token[] channelsB, final Token[] moreTokens, final boolean strict, final boolean preferred, final int plan, final List<ContactRecord> filters) {
        final EnterpriseFacet profile = SyncService.INSTANCE.enterpriseCentral.getFacetFor(target);
        SortedArraySet<Token> lTokens;
        // Records supply the candidates when given. With an enterprise facet for the target and a
        // plan other than 4 or 5, the set starts from the records alone, or empty without them,
        // before the current user and extra tokens are added below.
        if (filters != null || (profile != null && plan != 4 && plan != 5)) {
            lTokens = new SortedArraySet<Token>();
            if (filters != null) {
                for (final ContactRecord notice : filters) {
                    // Records without a single id add nothing.
                    if (notice.singleId != null) {
                        lTokens.add(notice.singleId);
                    }
                }
            }
        } else {
            // Otherwise the roster users plus every stranger form the candidate set.
            lTokens = new SortedArraySet<Token>(((RosterFilter) ActivityLauncher.getPollTheme((byte) 63)).getUsers());
            final Token[] strangers = SyncService.INSTANCE.chatFlags.getAll(SetKind.strangers);
            if (strangers != null) {
                for (int strangerCount = strangers.length, i = 0; i < strangerCount; ++i) {
                    final Token stranger = strangers[i];
                    lTokens.add(stranger);
                }
            }
        }
        // strict drops the current user even if a record or the roster listed them; otherwise the
        // user is added so their own entry can appear.
        if (strict) {
            lTokens.remove(ActivityLauncher.getSingleUserId());
        } else {
            lTokens.add(ActivityLauncher.getSingleUserId());
        }
        lTokens.addAll(channelsB);
        lTokens.addAll(moreTokens);
        final List<SearchableItem> unknown = new ArrayList<SearchableItem>(lTokens.size());
        final List<SearchableItem> known = new ArrayList<SearchableItem>(lTokens.size());
        final Token[] tokenArray = lTokens.toArray();
        final int length = tokenArray.length;
        int j = 0;
        // Each candidate is checked in order: starred (when preferred), then the include and
        // exclude sets, then whether a chat handler exists or the token is the current user. A
        // token failing only the last check is subscribed to instead of listed.
        while (j < length) {
            final Token tokenElem = tokenArray[j];
            if (preferred && SyncCentral.isStarred(tokenElem)) {
                // starred tokens are left out
            } else if ((included != null && !included.contains(tokenElem)) || (excluded != null && excluded.contains(tokenElem))) {
                // token is filtered out
            } else if (SyncCentral.getChatHandler(tokenElem) != null || BufferPool.equal(tokenElem, ActivityLauncher.getSingleUserId())) {
                final SourceItem source = new SourceItem(tokenElem);
                final AtomicBoolean resolved = new AtomicBoolean();
                // resolveName reports through the flag whether a real name was found; the returned
                // label is used either way.
                final String label = SyncCentral.resolveName(tokenElem, resolved);
                if (resolved.get()) {
                    known.add(new SearchableItem(source, label));
                } else {
                    unknown.add(new SearchableItem(source, label));
                }
            } else {
                SyncChatHandler.subscribe(tokenElem);
            }
            ++j;
        }
        sortList(known, false);
        sortList(unknown, false);
        // Unresolved entries come first, then resolved ones, each group alphabetic with the user's
        // own entry at its top: unresolved {x9} and resolved {Bea, user} give x9, user, Bea.
        unknown.addAll(known);
        return unknown;
    }
}
