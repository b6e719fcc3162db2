/*
 * A Runnable that, when run, passes its chat id and the owning handler's recent cache to the
 * message store's moveMessages.
 */
package app.recent.cache;

import app.sync2.SyncService;
import app.token.Token;

public class ChatRemoveTask implements Runnable {
	public final RecentChatCentral handler;
	public final Token chatId;

	public ChatRemoveTask(RecentChatCentral handler, Token chatId) {
		this.handler = handler;
		this.chatId = chatId;
	}

	@Override
	public void run() {
		SyncService.INSTANCE.messages.moveMessages(this.chatId, this.handler.recentCache);
	}
}
