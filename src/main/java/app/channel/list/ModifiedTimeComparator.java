/*
 * Orders items by the createdAt value of each item's contact record, newest first, because the
 * second item's time is compared against the first. The constructor argument is ignored, and a
 * null item makes the pair compare equal.
 */
package app.channel.list;

import app.library.tree.SearchableItem;
import app.notify.contact.ContactEntry;
import app.sync2.SyncService;
import app.util.Utils;

import java.util.Comparator;

public class ModifiedTimeComparator implements Comparator {

    public ModifiedTimeComparator(SelectionState selectionState) {
    }

    public int compare(Object o1, Object o2) {
        int result = 0;
        SearchableItem s1 = (SearchableItem) o1;
        SearchableItem s2 = (SearchableItem) o2;

        if (s1 != null && s2 != null) {
            long time1 = ((ContactEntry) SyncService.INSTANCE.contacts.findContact(s1.getSource())).createdAt;
            result = Utils.compareLong(((ContactEntry) SyncService.INSTANCE.contacts.findContact(s2.getSource())).createdAt, time1);
        }
        return result;
    }
}
