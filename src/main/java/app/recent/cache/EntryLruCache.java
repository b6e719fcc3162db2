/*
 * A bounded map of poll state views that evicts the earliest-inserted entry once a put pushes the
 * size over the limit, and posts an unsubscribe task for the evicted entry's creator id. All
 * access goes through methods synchronized on the cache, and eviction runs inside put under that
 * same lock.
 */
package app.recent.cache;

import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.sync.chat.CheckedRemoveTask;
import app.sync2.SyncService;
import app.util.TextBuilder;
import app.util.TextUtils2;
import app.util.Utils;
import app.token.Token;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntryLruCache {
	public Map<Token, PollStateView> entries;

	public EntryLruCache(final int maxSize) {
		// The map keeps insertion order, so get does not move an entry; with maxSize 50, the put
		// that adds a 51st key makes the size 51 > 50 and drops the eldest entry.
		this.entries = new LinkedHashMap<Token, PollStateView>() {
			@Override
			public boolean removeEldestEntry(Map.Entry<Token, PollStateView> eldest) {
				boolean remove = EntryLruCache.this.entries.size() > maxSize;
				if(remove) {
					PollState state = (PollState) eldest.getValue();
					SyncService.postNormal("SyncChatHandler.unsubscribePollChat", new CheckedRemoveTask(state.getCreatorId()));
				}

				return remove;
			}
		};
	}

	public synchronized PollStateView get(Token chatId) {
		return this.entries.get(chatId);
	}

	public synchronized void remove(Token chatId) {
		this.entries.remove(chatId);
	}

	public void put(PollStateView item) {
		synchronized (this) {
			if(item != null) {
				// Values must be PollState with a positive row id; null items are ignored, and the
				// map key is the creator id.
				PollState state = (PollState) item;
				Utils.assertTrue(state.rowId > 0L);
				PollState state1 = (PollState) item;
				this.entries.put(state1.getCreatorId(), item);
			}
		}
	}

	public synchronized void clear() {
		this.entries.clear();
	}

	public synchronized void dump(TextBuilder out, String title, List<String> headerNames) {
		TextUtils2.writeMapTable(this.entries, out, title, headerNames);
	}
}
