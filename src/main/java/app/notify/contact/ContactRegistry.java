/*
 * Holds contact entries in a map guarded by the registry's lock, with lookup, replace, remove,
 * clear and a table dump that writes the map while it holds the lock.
 */
package app.notify.contact;

import app.sync.model.SyncItem;
import app.token.Token;
import app.util.TextBuilder;
import app.util.TextUtils2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts in memory, keyed by contact id in load order; ContactDatabase keeps it in step with
 * the stored rows.
 */
public class ContactRegistry {

	/**
	 * Keeps insertion order; replacing an existing id keeps that id's original position.
	 */
	public final Map<Token, ContactEntry> entries = new LinkedHashMap<>();

	public synchronized SyncItem findEntry(Token contactId) {
		return entries.get(contactId);
	}

	// Replaces any entry with the same id.
	public synchronized void addEntry(ContactEntry entry) {
		entries.put(entry.contactId, entry);
	}

	public synchronized ContactEntry removeEntry(Token contactId) {
		// Returns the removed entry, or null when the id was absent.
		return entries.remove(contactId);
	}

	public synchronized boolean contains(Token contactId) {
		return entries.containsKey(contactId);
	}

	public synchronized void clear() {
		entries.clear();
	}

	public synchronized void writeTable(TextBuilder tb, String title, List<String> columns) {
		TextUtils2.writeMapTable(entries, tb, title, columns);
	}
}
