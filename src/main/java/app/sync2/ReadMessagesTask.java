/*
 * For a chat with a registered handler, asks the store to mark message ids by state, then marks
 * the matching cached messages as delivered. Channel and group chats also trigger sending single
 * receipts.
 */
package app.sync2;

import app.chat.cursor.ChatHistory;
import app.chat.store.ChatMessage;
import app.chat.store.DbMessageCentral;
import contact.ProtocolConstants;
import app.token.Token;
import app.util.LongSet;

public final class ReadMessagesTask implements Runnable {

  public final Token chat;

  public ReadMessagesTask(Token chat) {
    this.chat = chat;
  }

  public void run() {
    if (SyncCentral.getChatHandler(this.chat) != null) {
      DbMessageCentral messages = SyncService.INSTANCE.messages;
      Token chat = this.chat;
      LongSet bitSet = messages.store.markIdsByState(chat, false);
      // A null id set leaves the cache untouched; ids missing from the cached history are skipped,
      // and with no cached history only the store changes.
      if (bitSet != null) {
        ChatHistory history = messages.cache.get(chat);
        if (history != null) {
          for (long messageId : bitSet.getValues()) {
            ChatMessage message = (ChatMessage) history.getById(messageId);
            if (message != null) {
              message.markDelivered();
            }
          }
        }
      }
      // Receipts go out even when no ids were marked, as long as the handler check passed.
      if (ProtocolConstants.isChannelToken(this.chat) || ProtocolConstants.isGroupToken(this.chat)) {
        SyncCentral.sendSingleReceipts();
      }
    }
  }
}
