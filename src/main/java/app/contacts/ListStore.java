/*
 * Builds invite rows in two steps. It first collects the stats Version of every ChatContact in the
 * registry, under the registry's lock. It then walks the phone-contact name map and keeps the
 * numbers missing from that set.
 */
package app.contacts;

import app.library.tree.ItemEntry;
import app.library.tree.SearchableItem;
import app.model.ref.Version;
import app.notify.contact.ChatContact;
import app.notify.contact.ContactEntry;
import app.notify.contact.ContactRegistry;
import app.sync2.SyncService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone book's numbers that belong to no account the app knows, as the rows the contact
 * picker offers to invite. The phone book is the one PhoneContacts kept when it was last read.
 */
public class ListStore {

    /**
     * One row per number; a number of a known contact is left out.
     */
    public List<SearchableItem> getItems() {
        Set<Version> known = new HashSet<>();
        ContactRegistry registry = SyncService.INSTANCE.contacts.registry;
        synchronized (registry) {
            for (ContactEntry entry : registry.entries.values()) {
                if (entry instanceof ChatContact) {
                    known.add(((ChatContact) entry).stats);
                }
            }
        }
        Map<Version, String> names;
        // Only the reference is read under the lock; the map itself is iterated afterwards without
        // it.
        synchronized (SyncService.INSTANCE.phoneContacts) {
            names = SyncService.INSTANCE.phoneContacts.names;
        }
        List<SearchableItem> items = new ArrayList<>();
        int index = 0;
        for (Map.Entry<Version, String> entry : names.entrySet()) {
            if (!known.contains(entry.getKey())) {
                items.add(new SearchableItem(new ItemEntry(index, entry.getValue(), entry.getKey()), entry.getValue()));
            }
            // index counts every phone-book entry, skipped ones included, so a row's index is its
            // position in the full map, not in the result.
            index++;
        }
        return items;
    }
}
