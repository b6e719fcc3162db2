/*
 * Holds the recent chat entries of one user, keyed by chat id, together with a lazily sorted list
 * of those chats. Every lookup or change takes a device id and acts only when it equals the
 * current user id; otherwise reads return null, -1, false or an empty list and writes do nothing.
 * chatIds and entriesByChat change together, and sortedChats is set to null on each change so the
 * next getSortedChats rebuilds it. All methods are synchronized on the cache.
 */
package app.recent.cache;

import app.util.TextBuilder;
import app.util.TextUtils2;
import app.token.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RecentCache {
	public Token userId;
	public LinkedHashSet<Token> chatIds = new LinkedHashSet();
	public Map<Token, RecentChatEntry> entriesByChat = new LinkedHashMap();
	public List<Token> sortedChats;

	public RecentCache() {
	}

	public synchronized void putEntry(Token chatId, final Token deviceId, long orderSeq) {
		// Stores the entry with no enterprise id and a message row id of -1.
		this.putEntryFull(chatId, deviceId, null, orderSeq, -1L);
	}

	public synchronized long getSeq(Token chatId, final Token deviceId) {
		RecentChatEntry entry = this.find(deviceId, chatId);
		// -1 means there is no entry for this chat, or the device id is not the current user.
		return entry != null ? entry.orderSeq : -1L;
	}

	public synchronized boolean contains(Token deviceId, Token chatId) {
		return this.find(deviceId, chatId) != null;
	}

	public synchronized void remove(Token deviceId, Token chatId) {
		if(Token.equalsNullSafe(deviceId, this.userId)) {
			// The map entry and the sorted list are touched only when the chat was present in the
			// set.
			if(this.chatIds.remove(chatId)) {
				this.entriesByChat.remove(chatId);
				this.sortedChats = null;
			}

		}
	}

	public synchronized void clear() {
		this.entriesByChat.clear();
		this.chatIds.clear();
		this.sortedChats = null;
	}

	public synchronized void setUser(Token userId) {
		// Switching to a different user drops all cached entries; setting the same user again
		// keeps them.
		if(!Token.equalsNullSafe(userId, this.userId)) {
			this.clear();
			this.userId = userId;
		}

	}

	public synchronized void dump(TextBuilder out) {
		List rows = new LinkedList();
		Iterator iterator = this.entriesByChat.values().iterator();

		// Rows follow the map's insertion order, not the sorted order.
		while(iterator.hasNext()) {
			RecentChatEntry entry = (RecentChatEntry)iterator.next();
			rows.add(entry.toRow());
		}

		out.appendEscaped("CacheRecentCache");
		out.builder.append("SortedMap =>\n\n");
		String table = TextUtils2.buildTable(rows, RecentChatEntry.getColumnNames());
		out.builder.append(table);
		out.builder.append("\n\n");
	}

	public synchronized RecentChatEntry find(Token deviceId, Token chatId) {
		return Token.equalsNullSafe(deviceId, this.userId) ? this.entriesByChat.get(chatId) : null;
	}

	public synchronized List<Token> getSortedChats(Token deviceId) {
		if(!Token.equalsNullSafe(deviceId, this.userId)) {
			return Collections.emptyList();
		} else {
			if(this.sortedChats == null) {
				this.sortedChats = new ArrayList(this.chatIds);
				// newest order sequence first
				Collections.sort(this.sortedChats, new Comparator() {
					@Override
					public int compare(Object leftObj, Object rightObj) {
						Token leftId = (Token) leftObj;
						Token rightId = (Token) rightObj;
						RecentChatEntry left = RecentCache.this.entriesByChat.get(leftId);
						RecentChatEntry right = RecentCache.this.entriesByChat.get(rightId);
						// Swapping the arguments sorts by descending orderSeq: sequences 3, 7 and
						// 5 come out as 7, 5, 3.
						return right.compareByOrder(left);
					}
				});
			}

			// Returns the cached list itself, so repeated calls get the same object until the next
			// change.
			return this.sortedChats;
		}
	}

	public synchronized void putEntryFull(Token chatId, Token deviceId, String enterpriseId, long orderSeq, long msgRowId) {
		if(Token.equalsNullSafe(deviceId, this.userId)) {
			this.sortedChats = null;
			// Putting a chat that is already present leaves the set unchanged and replaces the map
			// entry, so the chat keeps its original insertion position.
			this.chatIds.add(chatId);
			this.entriesByChat.put(chatId, new RecentChatEntry(chatId, deviceId, enterpriseId, orderSeq, msgRowId));
		}
	}
}
