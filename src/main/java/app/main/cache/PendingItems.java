/*
 * Passes a contact list between screens through one lazily created shared instance; getInstance is
 * synchronized on the class and drainItems on the instance.
 */
package app.main.cache;

import app.contact.model.ContactRecord;

import java.util.List;

/**
 * Hands a list of contacts from one screen to the next one it starts: the first sets items, the
 * started screen takes them once with drainItems.
 */
public class PendingItems {

    public static PendingItems instance;

    public List<ContactRecord> items;

    public static synchronized PendingItems getInstance() {
        if (instance == null) {
            instance = new PendingItems();
        }
        return instance;
    }

    /**
     * Returns the items handed over and clears them, so a later screen does not get them again.
     */
    public synchronized List<ContactRecord> drainItems() {
        List<ContactRecord> taken = items;
        // A second drain without a new hand-over returns null.
        items = null;
        return taken;
    }
}
