/*
 * Builds the item tree behind the vote list: up to two expandable sections, one from the report's
 * name ids and one from its date ids, each sorted newest first by the timestamp of its Column.
 * refresh fills three child slots in order, with an optional separator between the sections. The
 * lookup helpers resolve an id to its Column, country or table key through the shared ReportState.
 */
package app.browser.report.list;

import app.library.tree.ExpandableNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemList;
import app.library.tree.ItemType;
import app.library.tree.SingleItem;
import app.library.tree.SourceItem;
import app.library.tree.SourcedItem;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.reports.votes.ReportState;
import app.table.model.ColumnKey;
import app.table.model.ColumnMap;
import app.token.Token;
import report.model.Column;

import com.weltatix.model.poll.SyncLocationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoteListData extends ItemGroup {
    /**
     * Indexed by the group argument of wrapSection: 0 for the names section, 1 for the dates
     * section; loading keeps one flag per group in the same order.
     */
    public static Item[] sectionTypes = new Item[] { ItemType.TYPE_13, ItemType.TYPE_12};
    public AtomicBoolean[] loading = new AtomicBoolean[]{new AtomicBoolean(), new AtomicBoolean()};
    public final ReportState state;
    public SingleItem emptyItem = new SingleItem(ItemType.TYPE_3);
    public final Map<String, String> titles = new HashMap<>();
    public VoteListData(ReportState state) {
        // Three slots: first section, separator, second section.
        super(new ItemContainer[3]);
        this.state = state;
    }

    public final ItemList createSection(List<String> bucket) {
        List<Item> items = new ArrayList<>(bucket.size());
        // Each id becomes a SourceItem holding the parsed token; the comparator turns the token
        // back into a string to look up its Column.
        for (String optionId : bucket) {
            items.add(new SourceItem(Token.parseTokenOrNull(optionId)));
        }
        // newest first
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                long a = getVoteInfo(((SourcedItem) lhs).getSource().toString()).timestamp;
                long b = getVoteInfo(((SourcedItem) rhs).getSource().toString()).timestamp;
                // Descending order: timestamps 200 and 100 return -1, so the item stamped 200 is
                // placed first.
                return a > b ? -1 : a < b ? 1 : 0;
            }
        });
        return new ItemList(items);
    }

    @Override
    public void refresh() {
        List<String> names = getNames();
        // offset is the next slot to fill. A shown names section with non-empty dates gives
        // [names, separator, dates]; an empty names section leaves slot 0 null and puts the dates
        // in slot 1.
        int offset = 0;
        if (names != null) {
            ItemList section = createSection(names);
            children[offset++] = wrapSection(section, 0);
        }
        List<String> dates = getDates();
        if (dates != null) {
            ItemList section = createSection(dates);
            // a separator goes between the two sections when the first one is shown
            if (children[0] != null) {
                // Empty dates leave the separator slot null.
                children[offset++] = dates.isEmpty() ? null : emptyItem;
            }
            children[offset] = wrapSection(section, 1);
        }
    }

    public final ItemContainer wrapSection(ItemContainer list, int group) {
        // A null or empty list yields null, so an empty section gets no header node.
        if  (list != null && list.getCount() != 0) {
            return new ExpandableNode(sectionTypes[group], list, loading[group]);
        }
        return null;
    }

    public final List<String> getNames() {
        return state.report.styles.names;
    }

    public final List<String> getDates() {
        return state.report.styles.dates;
    }

    public final ColumnKey getSection(String optionId) {
        ColumnMap map = state.report.rowModel;
        Column column = state.report.styles.entries.get(optionId);
        String name = column.style.name;
        Marker source = state.source;
        // A visible template reuses the existing key for the column's style name; otherwise a new
        // key is built from the name and the option id. The source must be a Template, and
        // optionId must have an entry in entries.
        return ((Template) source).isVisible() ? map.keyFor(name) : map.newKey(name, optionId);
    }

    public Column getVoteInfo(String itemId) {
        return state.report.styles.entries.get(itemId);
    }

    public final String getCountry(String voteId) {
        SyncLocationInfo info = state.report.styles.entries.get(voteId).location;
        // A vote without location info gives an empty string rather than null.
        return info == null ? "" : info.country;
    }

}
