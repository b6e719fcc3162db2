/*
 * A Runnable that reloads the message a recent chat entry points to and broadcasts a refresh for
 * it only when that message is found.
 */
package app.recent.cache;

import app.chat.store.DbMessageCentral;
import app.presence.state.BroadcastSender;
import app.sync.model.SortableItem;
import app.sync2.SyncService;

public class CacheEvictTask implements Runnable {
	public final SortableItem entry;

	public CacheEvictTask(RecentChatCentral handler, SortableItem entry) {
		this.entry = entry;
	}

	@Override
	public void run() {
		DbMessageCentral messageCentral = SyncService.INSTANCE.messages;
		// The stored item must be a RecentChatEntry, or this cast throws ClassCastException.
		RecentChatEntry recentEntry = (RecentChatEntry)this.entry;
		if(messageCentral.getOrLoadMessage(recentEntry.chatId, recentEntry.msgRowId) != null) {
			BroadcastSender sender = SyncService.INSTANCE.loadTracker;
			sender.broadcastMessageRefresh(recentEntry.chatId, recentEntry.msgRowId);
		}

	}
}
