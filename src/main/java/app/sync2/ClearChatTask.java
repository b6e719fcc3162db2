/*
 * Clears a chat. User chats are first removed from the recent-chat list and a recents refresh is
 * broadcast. Then history deletion is run or posted, and the message store's chat id is updated
 * against the enterprise facet chat.
 */
package app.sync2;

import contact.ProtocolConstants;
import app.token.Token;

public final class ClearChatTask implements Runnable {

  public final Token chat;

  public ClearChatTask(Token chat) {
    this.chat = chat;
  }

  public void run() {
    if (ProtocolConstants.isUserToken(this.chat)) {
      SyncService.INSTANCE.recentChatCentral.removeEntry(this.chat);
      SyncService.INSTANCE.loadTracker.broadcastRecentsRefresh();
    }
    Token chat = this.chat;
    // ClearHistoryTask gets a null fromId, which it passes on unchanged to deleteMessageById.
    SyncService.runOrPostNormal("SyncCentral.clearChat", new ClearHistoryTask(chat, null));
    Token ownToken = SyncService.INSTANCE.enterpriseCentral.getFacetChat();
    SyncService.INSTANCE.messages.updateChatId(ownToken, this.chat);
  }
}
