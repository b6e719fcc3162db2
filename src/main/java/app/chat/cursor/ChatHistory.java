/*
 * Holds the in-memory message history of one contact and feeds it to a MessageCursor. loadPrevious
 * pulls a page from the store, adds up to 50 rows through addMessage and keeps the next row as
 * lastLoaded, the point the following page resumes from. Edits wait in changedMessages, or are
 * flagged by dirty, until syncView applies them to the cursor and clears them.
 */
package app.chat.cursor;

import app.chat.store.ChatMessage;
import app.media.ComparablePlayable;
import app.sync2.SyncService;
import app.token.Token;
import app.util.Utils;

import contact.ContactId;

import app.sync.chat.SyncChatHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 会话历史
 */
public class ChatHistory {

	public synchronized ComparablePlayable getById(long rowId) {
		return loadedMessages.get(rowId);
	}

	public ComparablePlayable lastLoaded;
	/**
	 * Both maps start as the shared immutable empty map; writers compare against
	 * Collections.EMPTY_MAP by identity and swap in a LinkedHashMap before their first put.
	 */
	public Map<Long, ComparablePlayable> loadedMessages = Collections.emptyMap();	// <RowId, Record>
	public Map<Long, ComparablePlayable> changedMessages = Collections.emptyMap();

	public final Token contactId;
	/**
	 * dirty is set when a message is removed and makes syncView rebuild the cursor instead of
	 * appending to it.
	 */
	public boolean loading = false, dirty;

	public ChatHistory(Token contactId) { this.contactId = contactId; }

	public final synchronized boolean isLoading() {
		return loading;
	}

	public synchronized ComparablePlayable findMatching(ContactId sender, long size) {
		for (ComparablePlayable e : loadedMessages.values()) {
			if (ContactId.equalsNullSafe(((ChatMessage)e).content, sender) && Utils.equalsSafe(((ChatMessage)e).size, size)) {
				return e;
			}
		}
		return null;
	}

	public synchronized boolean addMessage(ComparablePlayable item) {
		if (changedMessages == Collections.EMPTY_MAP) {
			changedMessages = new LinkedHashMap<>();
		}

		boolean result = false;
		long rowId = ((ChatMessage)item).rowId;
		if (loadedMessages == Collections.EMPTY_MAP) {
			loadedMessages = new LinkedHashMap<>();
			loadedMessages.put(rowId, item);
			changedMessages.put(rowId, item);
			result = true;
		}
		else {
			ComparablePlayable existing = loadedMessages.get(rowId);
			// A row that is already loaded is replaced only when its type or group differs; adding
			// an identical row returns false and leaves changedMessages untouched.
			if (existing == null || ((ChatMessage)existing).type != ((ChatMessage)item).type
                    || ((ChatMessage)existing).group != ((ChatMessage)item).group) {
				loadedMessages.put(rowId, item);
				changedMessages.put(rowId, item);
				result = true;
			}
		}
		return result;
	}

	public synchronized void removeMessage(long rowId) {
		loadedMessages.remove(rowId);
		changedMessages.remove(rowId);
		dirty = true;
	}

	public synchronized void updateMessage(long rowId, boolean delete, byte reason) {
		ChatMessage msg = (ChatMessage) loadedMessages.get(rowId);
		// Only messages that are already loaded are updated, and they are queued for the view only
		// when updateFlag reports a change.
		if (msg != null && msg.updateFlag(delete, reason)) {
			if (changedMessages == Collections.EMPTY_MAP) {
				changedMessages = new LinkedHashMap<>();
			}
			changedMessages.put(rowId, msg);
		}
	}

	public synchronized ComparablePlayable getLastLoaded() {
		return lastLoaded;
	}

	public void syncView(MessageCursor cursor) {
		synchronized (this) {
			// Incremental update only when nothing changed is older than the oldest shown message
			boolean appendUpdate = false;
			if (dirty == false && cursor.size() != 0) {
				appendUpdate = true;
				ComparablePlayable oldest = cursor.getOldest();
				if (oldest != null) {
					for (ComparablePlayable msg : changedMessages.values()) {
						if (msg.compareTo(oldest) < 0) {
							appendUpdate = false;
							break;
						}
					}
				}
			}

			// Rows the cursor already shows are replaced at their index; unseen rows are appended
			// after the newest shown message, whose day key is passed so that day separator is not
			// repeated.
			if (appendUpdate) {
				List<ComparablePlayable> newItems = null;
				for (ComparablePlayable msg : changedMessages.values()) {
					Integer pos = cursor.positionOf(((ChatMessage)msg).rowId);
					if (pos == null) {
						if (newItems == null) newItems = new ArrayList<>(changedMessages.size());
						newItems.add(msg);
					} else {
						cursor.replaceAt(pos, msg);
					}
				}

				if (newItems != null && !newItems.isEmpty()) {
					ComparablePlayable newest = cursor.getNewest();
					String lastDay = newest == null ? null : ((ChatMessage)newest).formatTime();
					cursor.appendMessages(lastDay, newItems);
				}
			}
			else {
				// Full rebuild: the cursor is emptied and all loaded messages are appended from
				// scratch.
				ArrayList<ComparablePlayable> records = new ArrayList<>(loadedMessages.values());
				cursor.reset();
				cursor.appendMessages(null, records);
			}
			dirty = false;
			changedMessages = Collections.emptyMap();
		}
	}

	public void loadPrevious(boolean customRequest) {
		if (customRequest || !isLoading()) {
			synchronized (this) { loading = true; }
			ComparablePlayable lastLoaded = getLastLoaded();

			// A fromId of 0 loads the first page; later calls resume from the row kept in
			// lastLoaded.
			long fromId = lastLoaded == null ? 0 : ((ChatMessage)lastLoaded).rowId;
			List<ChatMessage> result = SyncService.INSTANCE.messages.store.loadChatPage(contactId, fromId);

			// Cleared first, so hasPrevious reports false unless this page has more than 50 rows.
			setLastLoaded(null);
			if (!result.isEmpty()) {
				boolean hasMessages = false;
				int batchSize = 50;

				// Example with 60 rows: rows 1 to 50 go through addMessage, row 51 (batchSize 0)
				// becomes lastLoaded if any earlier row was new, and rows 52 to 60 are not added;
				// every row of group 40 still subscribes its poll.
				for (ChatMessage msg : result) {
					if (batchSize == 0) {
						if (hasMessages) setLastLoaded(msg);
						hasMessages = true;
					}
					else if (batchSize > 0) {
						hasMessages |= addMessage(msg);
					}
					if (msg.group == 40) {
						Token assetId = Token.parseTokenOrNull(msg.payload.getPayload().getKey());
						SyncChatHandler.subscribePoll(assetId);
					}
					--batchSize;
				}

				// Only explicit requests broadcast a refresh, and only when a row was added or the
				// page ran past 50 rows.
				if (customRequest && hasMessages) {
					SyncService.INSTANCE.loadTracker.broadcastMessagesRefresh(contactId, "MessagesPrevious");
				}
			}
			synchronized (this) { loading = false; }
		}
	}

	public final synchronized void setLastLoaded(ChatMessage msg) {
		lastLoaded = msg;
	}
}
