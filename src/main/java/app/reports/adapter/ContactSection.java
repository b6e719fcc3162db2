/*
 * Builds a one-section item tree from a map of tokens to poll options. refresh turns each key, in
 * the map's iteration order, into a SourceItem and stores the list in the first of two child
 * slots. That slot is set to null when the map is empty.
 */
package app.reports.adapter;

import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemList;
import app.library.tree.SourceItem;
import app.poll.PollOption;
import app.token.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactSection extends ItemGroup {

    public Map<Token, PollOption> contacts;

    public ContactSection(Map<Token, PollOption> contacts) {
        super(new ItemContainer[2]);
        this.contacts = contacts;
    }

    @Override
    public void refresh() {
        List<Item> items = new ArrayList<>(contacts.size());
        for (Token key : contacts.keySet()) {
            items.add(new SourceItem(key));
        }
        ItemList list = new ItemList(items);
        children[0] = list.getCount() == 0 ? null : list;
    }
}
