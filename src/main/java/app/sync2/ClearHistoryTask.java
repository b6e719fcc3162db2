/*
 * Deletes a chat's stored messages through the message store, then broadcasts a recents refresh
 * and a messages refresh for that chat.
 */
package app.sync2;

import app.token.Token;

public final class ClearHistoryTask implements Runnable {

  public final Token chat;
  public final Long fromId;

  public ClearHistoryTask(Token chat, Long fromId) {
    this.chat = chat;
    this.fromId = fromId;
  }

  public void run() {
    SyncService.INSTANCE.messages.deleteMessageById(this.chat, this.fromId);
    SyncService.INSTANCE.loadTracker.broadcastRecentsRefresh();
    // The second argument is null, so this refresh carries no reason tag.
    SyncService.INSTANCE.loadTracker.broadcastMessagesRefresh(this.chat, null);
  }
}
