/*
 * Orders items case-insensitively by the display label looked up from each item's source. A null
 * label sorts after any present label, two null labels compare equal, and the constructor's
 * ListParams is not kept.
 */
package app.channel.list;

import app.library.tree.SearchableItem;
import app.sync2.SyncCentral;

import java.util.Comparator;

public class NameComparator implements Comparator {

    public NameComparator(ListParams listParams) {
    }

    public int compare(Object o1, Object o2) {
        String displayName1 = "";
        String displayName2 = "";
        int result = 0;
        SearchableItem s1 = (SearchableItem) o1;
        SearchableItem s2 = (SearchableItem) o2;

        if (s1 != null) {
            displayName1 = SyncCentral.getDisplayLabel(s1.getSource());
        }
        if (s2 != null) {
            displayName2 = SyncCentral.getDisplayLabel(s2.getSource());
        }

        if (displayName1 != null && displayName2 != null) {
            result = displayName1.compareToIgnoreCase(displayName2);
        } else if (displayName1 == null) {
            result = displayName2 == null ? 0 : 1;
        } else {
            result = -1;
        }
        return result;
    }
}
