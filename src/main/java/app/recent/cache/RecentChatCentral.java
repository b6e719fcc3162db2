/*
 * A module that tracks recent chats for the active enterprise id, a 50-entry cache of poll state
 * views, and the currently selected chat. Lookups pass the active enterprise id from the
 * preference store as the device id for RecentCache. onLoad clears everything, refills the poll
 * state cache from the ids in lruStorage, then has the message store fill the recent cache.
 * Refreshing or unsubscribing a chat updates lruStorage and broadcasts a poll list refresh so
 * views reload.
 */
package app.recent.cache;

import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.sync.chat.CheckedRemoveTask;
import app.sync.model.SortableItem;
import app.sync2.Module;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;
import app.token.Token;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RecentChatCentral extends Module {
	public RecentCache recentCache = new RecentCache();
	public Token selectedChatId;
	public EntryLruCache messageCache = new EntryLruCache(50);

	public void refreshChatEntry(Token chatId) {
		SyncService.updateUiThreadFlag();
		PollStateView state = SyncService.INSTANCE.dbPollCentral.lookup(chatId);
		// Only a state that is found and has no poll id is cached, counted for unread messages and
		// recorded in lruStorage; any other lookup result changes nothing.
		if(state != null && ((PollState)state).pollId == null) {
			this.messageCache.put(state);
			SyncService.INSTANCE.messages.updateUnread(chatId, ((PollState)state).enterpriseId);
			SyncService.INSTANCE.lruStorage.add(chatId);
			SyncService.INSTANCE.loadTracker.broadcastPollListRefresh();
		}

	}

	public SortableItem getEntry(Token chatId) {
		Token myId = ActivityLauncher.getPrefStore().getActiveEnterprise();
		return this.recentCache.find(myId, chatId);
	}

	@Override
	public void onLoad() {
		this.onReset();
		// Ids whose lookup returns null are skipped by put.
		Iterator iter = Arrays.asList(SyncService.INSTANCE.lruStorage.getAll()).iterator();

		while(iter.hasNext()) {
			Token chatId = (Token)iter.next();
			PollStateView state = SyncService.INSTANCE.dbPollCentral.lookup(chatId);
			this.messageCache.put(state);
		}

		Token userId = ActivityLauncher.getPrefStore().getActiveEnterprise();
		SyncService.INSTANCE.messages.moveMessages(userId, this.recentCache);
	}

	public void removeEntry(Token chatId) {
		Token myId = ActivityLauncher.getPrefStore().getActiveEnterprise();
		this.recentCache.remove(myId, chatId);
	}

	public void unsubscribe(Token chatId) {
		SyncService.updateUiThreadFlag();
		// This keeps the chat's cached poll state; only unsubscribeChat called with true removes
		// it.
		this.unsubscribeChat(chatId, false);
	}

	public void setSelectedChat(Token chatId) {
		this.selectedChatId = chatId;
		// Badge counts are refreshed after the new selection is stored.
		SyncService.INSTANCE.dbBadgeCentral.refresh();
	}

	public boolean containsChat(Token chatId) {
		Token myId = ActivityLauncher.getPrefStore().getActiveEnterprise();
		return this.recentCache.contains(myId, chatId);
	}

	public List<Token> getSortedChats(Token deviceId) {
		return this.recentCache.getSortedChats(deviceId);
	}

	public boolean hasRecentChat(Token chatId) {
		return SyncService.INSTANCE.lruStorage.contains(chatId);
	}

	@Override
	public void onReset() {
		this.recentCache.clear();
		this.messageCache.clear();
		this.selectedChatId = null;
	}

	public void unsubscribeChat(Token chatId, boolean removeMessages) {
		SyncService.updateUiThreadFlag();
		if(removeMessages) {
			this.messageCache.remove(chatId);
		}

		SyncService.postNormal("SyncChatHandler.unsubscribePollChat", new CheckedRemoveTask(chatId));
		SyncService.INSTANCE.messages.deleteConversation(chatId);
		SyncService.INSTANCE.lruStorage.remove(chatId);
		SyncService.INSTANCE.loadTracker.broadcastPollListRefresh();
	}

	@Override
	public String getName() {
		return "DbRecentCentral";
	}
}
