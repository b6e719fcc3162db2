/*
 * Runnable that asks the shared message store to refresh the messages of one chat when it runs.
 */
package app.sync2;

import app.token.Token;

public final class ChatRefreshTask implements Runnable {
  public final Token chat;

  public ChatRefreshTask(Token chat) {
    this.chat = chat;
  }

  public void run() {
    SyncService.INSTANCE.messages.refreshMessages(this.chat);
  }
}
