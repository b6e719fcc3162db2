package app.main.tabs.channels;

import app.channel.list.ItemListBuilder;
import app.library.tree.ExpandableNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemList;
import app.library.tree.ItemType;
import app.token.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tree group listing the groups and channels of one anchor, built by ItemListBuilder with the
 * filter flags given here. sections[0] is the list under its section row (folded while counts[0] is set),
 * sections[1] the bare list; the group itself shows the first with source wrappers, else the
 * second.
 */
public class ChannelQuery extends ItemGroup
{
    public static Item[] sources = new Item[] { ItemType.CHANNELS };
    public AtomicBoolean[] counts = new AtomicBoolean[] { new AtomicBoolean() };
    public ItemContainer[] sections = new ItemContainer[2];

    public final boolean useSourceWrappers;
    public Token anchor;
    public final HashSet<Token> excludedKeys;
    public final HashSet<Token> includedKeys;
    public final boolean skipGroups;
    public final boolean filterHidden;
    public final boolean requireFavorite;
    public final boolean requireUnread;
    public final boolean excludeSubscribed;
    public final boolean dimFilter;
    public final boolean excludeLocked;
    public final boolean includeChildren;
    public final boolean excludeMatching;
    /**
     * Keeps the section row when nothing is listed under it.
     */
    public final boolean showEmpty;

    public ChannelQuery(boolean useSourceWrappers, Token anchor, HashSet<Token> excludedKeys, HashSet<Token> includedKeys,
                        boolean skipGroups, boolean filterHidden, boolean requireFavorite, boolean requireUnread,
                        boolean excludeSubscribed, boolean dimFilter, boolean excludeLocked, boolean showEmpty,
                        boolean includeChildren, boolean excludeMatching)
    {
        super(new ItemContainer[1]);
        this.useSourceWrappers = useSourceWrappers;
        this.anchor = anchor;
        this.excludedKeys = excludedKeys;
        this.includedKeys = includedKeys;
        this.skipGroups = skipGroups;
        this.filterHidden = filterHidden;
        this.requireFavorite = requireFavorite;
        this.requireUnread = requireUnread;
        this.excludeSubscribed = excludeSubscribed;
        this.dimFilter = dimFilter;
        this.excludeLocked = excludeLocked;
        this.includeChildren = includeChildren;
        this.excludeMatching = excludeMatching;
        this.showEmpty = showEmpty;
    }

    public int size()
    {
        return getCount();
    }

    @Override
    public void refresh()
    {
        ItemContainer[] lists = new ItemContainer[1];
        ItemListBuilder builder = new ItemListBuilder(anchor, excludedKeys, includedKeys, skipGroups, filterHidden,
                requireFavorite, requireUnread, excludeSubscribed, dimFilter, excludeLocked, includeChildren, excludeMatching);
        builder.buildItemList(lists, ItemListBuilder.ListMode.GROUPS_AND_CHANNELS);

        ItemContainer list = lists[0];
        if (list == null && showEmpty)
            list = new ItemList(new ArrayList<Item>());
        sections[0] = list == null ? null : new ExpandableNode(sources[0], list, counts[0]);
        sections[1] = list;
        children[0] = useSourceWrappers ? sections[0] : sections[1];

        super.refresh();
    }
}
