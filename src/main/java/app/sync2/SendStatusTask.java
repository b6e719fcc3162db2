/*
 * Deferred call that, when run, passes its type byte, chat and text unchanged to the sync chat
 * client's sendOnlineMessage.
 */
package app.sync2;

import app.token.Token;

public final class SendStatusTask implements Runnable {

  public final byte type;
  public final Token chat;
  public final String text;

  public SendStatusTask(byte type, Token chat, String text) {
    this.type = type;
    this.chat = chat;
    this.text = text;
  }

  public void run() {
    SyncService.INSTANCE.syncChatClient.sendOnlineMessage(this.type, this.chat, this.text);
  }
}
