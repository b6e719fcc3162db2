/*
 * Builds a two-slot tree group of contacts for a picker. refresh asks ContactListBuilder to fill
 * one list per source, then stores each list either bare or wrapped in an ExpandableNode, and
 * finally lets the base class recount. The filter fields given to the constructor are passed
 * through unchanged on every refresh.
 */
package app.main.cache;

import app.channel.list.ContactListBuilder;
import app.contact.activity.ActionBarActivityBase;
import app.contact.model.ContactRecord;
import app.library.tree.ExpandableNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemType;
import app.token.Token;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tree group of the contacts a picker offers: the top section lists the app's contacts, the bottom
 * one the phone directory (only when showPhoneDirectory is set and the list is not live). Both are
 * built by ContactListBuilder; loaderFlags hold each section's collapsed state (ExpandableNode
 * shows the rows while its flag is false).
 */
public class ChatLoader extends ItemGroup
{
    public static Item[] sources = new Item[] { ItemType.CONTACTS, ItemType.PHONE_DIRECTORY };
    /**
     * These flags outlive refreshes: each new ExpandableNode gets the same AtomicBoolean, so a
     * section the user collapsed stays collapsed.
     */
    public AtomicBoolean[] loaderFlags = new AtomicBoolean[] { new AtomicBoolean(), new AtomicBoolean() };

    public final ActionBarActivityBase host;
    public final Token target;
    public final boolean useSourceWrappers;
    public HashSet<Token> excluded;
    public HashSet<Token> included;
    public final boolean live;
    public final boolean strict;
    public final boolean preferred;
    public final boolean showPhoneDirectory;
    public List<ContactRecord> filters;

    public ChatLoader(ActionBarActivityBase host, Token target, boolean useSourceWrappers, HashSet<Token> excluded,
                      HashSet<Token> included, boolean live, boolean strict, boolean preferred,
                      boolean showPhoneDirectory, List<ContactRecord> filters)
    {
        // The children array has one slot per source, two here, and only refresh fills them.
        super(new ItemContainer[sources.length]);
        this.host = host;
        this.target = target;
        this.useSourceWrappers = useSourceWrappers;
        this.excluded = excluded;
        this.included = included;
        this.live = live;
        this.strict = strict;
        this.preferred = preferred;
        this.showPhoneDirectory = showPhoneDirectory;
        this.filters = filters;
    }

    public int size()
    {
        return getCount();
    }

    public ItemContainer getTopSection()
    {
        // This can be null before the first refresh, or when the builder produced no list for this
        // section.
        return children[0];
    }

    public ItemContainer getBottomSection()
    {
        return children[1];
    }

    @Override
    public void refresh()
    {
        ItemContainer[] lists = new ItemContainer[sources.length];
        // The fourth argument combines live and showPhoneDirectory into one flag for the builder:
        // it is true unless the directory is wanted on a list that is not live.
        new ContactListBuilder(target, excluded, included, live || !showPhoneDirectory, strict, preferred, filters).load(lists);
        for (int i = 0; i < lists.length; i++)
        {
            children[i] = lists[i] == null ? null
                    : useSourceWrappers ? new ExpandableNode(sources[i], lists[i], loaderFlags[i]) : lists[i];
        }
        // This runs after the children are replaced, so the base class counts the new lists.
        super.refresh();
    }
}
