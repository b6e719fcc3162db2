/*
 * Removes a chat from the local lists: updates the message store's chat id against the enterprise
 * facet chat, unsubscribes the chat from recent chats and broadcasts a recents refresh.
 */
package app.sync2;

import app.token.Token;

public final class DeleteChatTask implements Runnable {

  public final Token chat;

  public DeleteChatTask(Token chat) {
    this.chat = chat;
  }

  public void run() {
    Token ownToken = SyncService.INSTANCE.enterpriseCentral.getFacetChat();
    SyncService.INSTANCE.messages.updateChatId(ownToken, this.chat);
    SyncService.INSTANCE.recentChatCentral.unsubscribe(this.chat);
    SyncService.INSTANCE.loadTracker.broadcastRecentsRefresh();
  }
}
