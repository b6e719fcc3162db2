/*
 * Sends each string as its own text item to all the given chats in array order, so n strings mean
 * n dispatch calls, each covering every chat.
 */
package app.sync2;

import app.chat.send.TextItem;
import app.token.Token;

public final class SendMessagesTask implements Runnable {

  public final String[] names;
  public final Token[] chats;

  public SendMessagesTask(String[] names, Token[] chats) {
    this.names = names;
    this.chats = chats;
  }

  public void run() {
    final String[] names = this.names;
    for (int i = 0; i < names.length; ++i) {
      new TextItem(names[i], null).dispatch(this.chats);
    }
  }
}
