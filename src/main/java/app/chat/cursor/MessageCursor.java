/*
 * Builds the display list for a chat from a ChatHistory: messages interleaved with separator items
 * for days, for new messages and for earlier history. syncView calls back into reset,
 * appendMessages and replaceAt, and positionById maps each message rowId to its index so later
 * edits are replaced in place. Creating a cursor loads the first page, and getMessageList requests
 * an older page in the background while fewer than 25 items are shown and more history exists.
 */
package app.chat.cursor;

import app.chat.store.ChatMessage;
import app.chat.store.SeparatorItem;
import app.media.ComparablePlayable;
import app.media.ItemContainer;
import app.media.PlayableItem;
import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.LongSet;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageCursor implements ItemContainer {

	public List<PlayableItem> messages = new ArrayList<>();
	/**
	 * Indexes count separator entries too, since they are positions in messages.
	 */
	public Map<Long, Integer> positionById = new HashMap<>();
	/**
	 * Index of the new-messages separator, or -1 until one is inserted; it is inserted at most
	 * once per reset.
	 */
	public int newMessagesIndex = -1;

	public ChatHistory history;
	public ComparablePlayable oldest;
	public ComparablePlayable newest;

	public ChatStateMap chatStates;
	public ItemBuffer messageList = new ItemBuffer(messages);

	/**
	 * Returns the row ids recorded for the asset, or null when none are recorded or
	 * ActivityLauncher has no poll for it.
	 */
	public synchronized LongSet lookup(Token assetId) {
		LongSet id = chatStates.states.get(assetId);
		if (id == null) return null;

		if (ActivityLauncher.getPoll(assetId) == null) {
			return null;
		}
		return id;
	}

	public MessageCursor(ChatHistory history) {
		SyncService.updateUiThreadFlag();

		chatStates = new ChatStateMap();
		this.history = history;
		history.loadPrevious(false);
	}

	public synchronized ItemBuffer getMessageList() {
		history.syncView(this);
		if (hasPrevious() && size() < 25) {
			requestPrevious();
		}
		return messageList;
	}

	public synchronized Token[] getContactIds() {
		Set<Token> keys = chatStates.states.keySet();
		Token[] contactIds = new Token[keys.size()];
		keys.toArray(contactIds);
		return contactIds;
	}

	public synchronized ComparablePlayable getNewest() {
		return newest;
	}

	public synchronized ComparablePlayable getOldest() {
		return oldest;
	}

	public final synchronized boolean hasPrevious() {
		return history.getLastLoaded() != null;
	}

	public synchronized void requestPrevious() {
		// Runs on the SyncService queue; the load passes customRequest true, so it may broadcast a
		// refresh when done.
		SyncService.postHigh("CacheMessageCursor.prev", new Runnable() {
			@Override
			public void run() {
				history.loadPrevious(true);
			}
		});
	}

	public synchronized int size() {
		return messages.size();
	}

	public synchronized void replaceAt(int pos, ComparablePlayable msg) {
		messages.set(pos, msg);
		if (messageList != null) messageList.append(pos);
	}

	public synchronized void reset() {
		newMessagesIndex = -1;
		messages = new ArrayList<>();
		positionById.clear();
		newest = null;
		oldest = null;
		chatStates.states.clear();

		// A fresh list and ItemBuffer replace the old ones; when older history remains, a
		// load-earlier separator with id Long.MIN_VALUE comes first.
		messageList = new ItemBuffer(messages);
		if (hasPrevious()) {
			String label = SyncService.getResources().getString(R.string.str_load_earlier_messages);
			SeparatorItem separator = new SeparatorItem(Long.MIN_VALUE, label);
			messages.add(separator);
		}
	}

	public synchronized Integer positionOf(long rowId) {
		return positionById.get(rowId);
	}

	public synchronized void appendMessages(String timeKey, List<ComparablePlayable> sortedMessages) {
		// Sorts the caller's list in place, so messages are added in their natural order.
		Collections.sort(sortedMessages);
		for (ComparablePlayable msg : sortedMessages) {
			if (((ChatMessage)msg).group == 56) {
				continue;
			}
			// For group 40 the payload key is parsed as a token, the rowId is recorded under it,
			// and the poll is fetched and subscribed.
			if (((ChatMessage)msg).group == 40) {
				Token otherId = Token.parseTokenOrNull(((ChatMessage)msg).payload.getPayload().getKey());

				LongSet unreadState = chatStates.states.get(otherId);
				if (unreadState == null) {
					unreadState = new LongSet();
					chatStates.states.put(otherId, unreadState);
				}
				unreadState.add(((ChatMessage)msg).rowId);

                ActivityLauncher.getAndSubPoll(history.contactId, ((ChatMessage)msg).rowId, otherId);
			}

			// The new-messages separator goes before the first appended message when lastLoaded
			// itself is unread, otherwise before the first unread message appended.
			if (newMessagesIndex == -1) {
				ComparablePlayable latest = history.getLastLoaded();
				if (latest != null && isUnreadMessage(latest)) {
					newMessagesIndex = messages.size();
					String title = SyncService.getResources().getString(R.string.btn_new_messages);
					SeparatorItem separator = new SeparatorItem(-9223372036854775806L, title);
					this.messages.add(separator);
				}
				else {
					if (isUnreadMessage(msg)) {
						newMessagesIndex = messages.size();
						String title = SyncService.getResources().getString(R.string.btn_new_messages);
						SeparatorItem separator = new SeparatorItem(-9223372036854775807L, title);
						this.messages.add(separator);
					}
				}
			}

			String blockKey = ((ChatMessage)msg).formatTime();
			// A day separator is inserted whenever formatTime differs from the previous key; a
			// null key always starts one.
			if (timeKey == null || !timeKey.equals(blockKey)) {
				this.messages.add(new SeparatorItem(((ChatMessage)msg).timestamp));
				timeKey = blockKey;
			}

			// size() is read before the add, so it is the index the message is about to take.
			positionById.put(((ChatMessage)msg).rowId, size());
			this.messages.add(msg);

			if (oldest == null || msg.compareTo(oldest) < 0) {
				oldest = msg;
			}
			if (newest == null || msg.compareTo(newest) > 0) {
				newest = msg;
			}
		}
	}

	public final boolean isUnreadMessage(ComparablePlayable item) {
		ChatMessage msg = (ChatMessage) item;
		return SyncConstants.isRangeType(msg.type) && SyncConstants.isSpecialType(msg.group) == false;
	}
}
