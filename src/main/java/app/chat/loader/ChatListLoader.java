/*
 * An item group with two children, one for each entry of sources: groups first, then dates.
 * refresh has ChatHelper.syncGroups fill a two-slot array from the loader's filter and sort flags.
 * Each slot is then stored either as is or wrapped in an ExpandableNode with its header item and
 * its flag. sourceFlags belongs to the instance and is passed to each new wrapper, so whatever
 * those flags record carries over from one refresh to the next.
 */
package app.chat.loader;

import app.library.tree.ExpandableNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemType;
import app.token.Token;
import app.ui.util.ChatHelper;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatListLoader extends ItemGroup
{
    /**
     * Shared by all instances. Index order matches the children slots and sourceFlags.
     */
    public static Item[] sources = new Item[] { ItemType.TYPE_GROUP, ItemType.TYPE_DATE };
    public AtomicBoolean[] sourceFlags = new AtomicBoolean[] { new AtomicBoolean(), new AtomicBoolean() };

    public HashSet<Token> includedChats;
    public HashSet<Token> excludedChats;

    public boolean includeMuted;
    public boolean includeArchived;
    public boolean onlyUnread;
    public boolean sortByName;
    public boolean groupByDate;
    public boolean useSourceWrappers;
    public boolean reverseOrder;

    public final Token account;
    public final boolean showPinned, showEmpty;

    public ChatListLoader(boolean useSourceWrappers, Token account, HashSet<Token> includedChats, HashSet<Token> excludedChats, boolean includeMuted, boolean includeArchived, boolean onlyUnread, boolean sortByName, boolean groupByDate, boolean reverseOrder, boolean showPinned, boolean showEmpty)
    {
        // Two slots, one per source.
        super(new ItemContainer[sources.length]);

        this.includedChats = includedChats;
        this.excludedChats = excludedChats;

        this.includeMuted = includeMuted;
        this.includeArchived = includeArchived;
        this.onlyUnread = onlyUnread;
        this.sortByName = sortByName;
        this.groupByDate = groupByDate;
        this.useSourceWrappers = useSourceWrappers;
        this.reverseOrder = reverseOrder;

        this.account = account;

        this.showPinned = showPinned;
        this.showEmpty = showEmpty;
    }

    /**
     * Returns slot 0 as stored: an ExpandableNode wrapper when wrapping is on, else the raw list,
     * or null if syncGroups left it empty.
     */
    public ItemContainer getFirstSource() { return children[0]; }

    @Override
    public void refresh()
    {
        ItemContainer[] lists = new ItemContainer[sources.length];

        // syncGroups writes into the array; any slot it leaves null becomes a null child.
        ChatHelper.syncGroups(lists, account, includedChats, excludedChats, includeMuted, includeArchived, onlyUnread, sortByName, groupByDate, reverseOrder, showPinned, showEmpty);

        wrapSource(lists, 0);
        wrapSource(lists, 1);

        super.refresh();
    }

    public final void wrapSource(ItemContainer[] lists, int index)
    {
        ItemContainer list = lists[index];

        // Example: with useSourceWrappers true and a non-null lists[1], slot 1 becomes
        // ExpandableNode(TYPE_DATE, list, sourceFlags[1]); with it false, the list is stored
        // unwrapped.
        children[index] = list == null ? null : useSourceWrappers ? new ExpandableNode(sources[index], list, sourceFlags[index]) : list;
    }
}
