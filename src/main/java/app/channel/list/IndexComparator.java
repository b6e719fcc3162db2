/*
 * Orders searchable items alphabetically by their label, ignoring case. The constructor argument
 * is not kept, and a null item on either side makes the pair compare equal.
 */
package app.channel.list;

import app.library.tree.SearchableItem;
import app.util.Utils;

import java.util.Comparator;

public class IndexComparator implements Comparator {

    public IndexComparator(SelectionState selectionState) {
    }

    public int compare(Object o1, Object o2) {
        int result = 0;
        SearchableItem s1 = (SearchableItem) o1;
        SearchableItem s2 = (SearchableItem) o2;

        if (s1 != null && s2 != null) {
            result = Utils.compareStringsIgnoreCase(s1.label, s2.label);
        }
        return result;
    }
}
