/*
 * Keeps the last phone book read, number to name, behind one lock. resolveContacts swaps in each
 * new read and says whether a sync is needed, while labelFor and contains answer from whichever
 * map is current.
 */
package app.contacts;

import app.model.ref.Version;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The phone book as last read: each number with the name it has there. A contact whose number is
 * in the phone book is shown under that name and is kept by the phone book.
 */
public class PhoneContacts {
    public Map<Version, String> names = new HashMap<>();

    /**
     * Keeps the phone book just read. Its numbers are returned when they differ from the ones kept
     * before, or always when forced; null means the directory needs no sync.
     */
    public synchronized Set<Version> resolveContacts(Map<Version, String> phoneNos, boolean force) {
        // Only the numbers are compared, so a read where just the names changed returns null
        // unless forced, yet the new names are still kept below.
        boolean changed = !this.names.keySet().equals(phoneNos.keySet());
        this.names = new HashMap<>(phoneNos);
        // The returned set is a fresh copy of the read's numbers, in the read map's iteration
        // order.
        return changed || force ? new LinkedHashSet<>(phoneNos.keySet()) : null;
    }

    public synchronized void clearCache() {
        // After clearing, the next resolve with any number reports a change; an empty read still
        // gives null, since both key sets are then empty.
        this.names = new HashMap<>();
    }

    /**
     * The phone book's name for the number; null when the number is not in it.
     */
    public synchronized String labelFor(Version number) {
        return number == null ? null : this.names.get(number);
    }

    public synchronized boolean contains(Version number) {
        return number != null && this.names.containsKey(number);
    }
}
