/*
 * Goes through the messages loaded for sourceChat and deletes each one whose jid equals chat. The
 * forward flag picks the path: true calls deleteMessageEverywhere with the stored timestamp, false
 * calls deleteMessages.
 */
package app.sync2;

import java.util.Iterator;
import java.util.List;

import app.chat.store.ChatMessage;
import app.chat.store.DbMessageCentral;
import app.token.Token;

public final class ForwardMessagesTask implements Runnable {

  public final long timestamp;
  public final Token chat;
  public final Token sourceChat;
  public final boolean forward;

  public ForwardMessagesTask(long timestamp, Token chat, Token sourceChat, boolean forward) {
    this.timestamp = timestamp;
    this.chat = chat;
    this.sourceChat = sourceChat;
    this.forward = forward;
  }

  public void run() {
    DbMessageCentral messages = SyncService.INSTANCE.messages;
    long timestamp = this.timestamp;
    Token chat = this.chat;
    Token sourceChat = this.sourceChat;
    boolean forward = this.forward;
    List list = (List) messages.store.loadChatMessages(sourceChat);
    for (Iterator it = list.iterator(); it.hasNext(); ) {
      ChatMessage message = (ChatMessage) it.next();
      // Messages whose jid differs from chat are left untouched.
      if (chat.equals(message.jid)) {
        if (forward) {
          // Each match gets its own one-element id array, so N matching messages mean N separate
          // delete calls.
          SyncCentral.deleteMessageEverywhere(timestamp, message.jid, new long[]{message.rowId});
        } else {
          SyncCentral.deleteMessages(message.jid, new long[]{message.rowId});
        }
      }
    }
  }
}
