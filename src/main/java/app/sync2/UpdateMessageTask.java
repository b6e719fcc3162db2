/*
 * Resets a cached message and writes it back. The message is found by chat, source contact and id,
 * reset, replaced in the store under its row id, and a refresh for that row is broadcast.
 */
package app.sync2;

import app.chat.store.ChatMessage;
import contact.ContactId;
import app.media.ComparablePlayable;
import app.token.Token;

public final class UpdateMessageTask implements Runnable {

  public final Token chat;
  public final ContactId source;
  public final long messageId;

  public UpdateMessageTask(Token chat, ContactId contactJidType, long messageId) {
    this.chat = chat;
    this.source = contactJidType;
    this.messageId = messageId;
  }

  public void run() {
    ComparablePlayable message = SyncService.INSTANCE.messages.findCachedMessage(this.chat, this.source, this.messageId);
    // Nothing happens when no cached message matches. The found message's own rowId, not
    // messageId, keys the replace and the refresh.
    if (message != null) {
      ChatMessage chatMessage = (ChatMessage) message;
      chatMessage.reset();
      SyncService.INSTANCE.messages.replaceMessage(this.chat, chatMessage.rowId, chatMessage);
      SyncService.INSTANCE.loadTracker.broadcastMessageRefresh(this.chat, chatMessage.rowId);
    }
  }
}
