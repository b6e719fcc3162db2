/*
 * Registry of ChatHistory objects keyed by contact token, guarded by the object's lock and
 * creating a history on first request. Removing a contact also asks CursorCentral to refresh that
 * chat.
 */
package app.chat.cursor;

import app.sync2.SyncService;
import app.token.Token;

import java.util.HashMap;
import java.util.Map;

public class ContactCache {

	public volatile Map<Token, ChatHistory> entries = new HashMap<>(100);

	/**
	 * The check and the insert run under one lock, so concurrent callers get the same instance.
	 */
	public synchronized ChatHistory getOrCreate(Token contactId) {
		ChatHistory mc = entries.get(contactId);
		if (mc == null) {
			mc = new ChatHistory(contactId);
			entries.put(contactId, mc);
		}
		return mc;
	}

	public synchronized ChatHistory get(Token contactId) {
		return entries.get(contactId);
	}

	public synchronized void remove(Token contactId) {
		SyncService.updateUiThreadFlag();

		entries.remove(contactId);
		CursorCentral.refreshChat(contactId, true);
	}

	public synchronized void clearAll() {
		entries.clear();
	}

	public synchronized void clear() {
		entries.clear();
	}
}
