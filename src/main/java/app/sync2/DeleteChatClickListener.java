/*
 * Dialog button handler that queues a DeleteChatTask for its chat on the service's normal queue,
 * whichever button was clicked.
 */
package app.sync2;

import android.content.DialogInterface;

import app.token.Token;

public final class DeleteChatClickListener implements DialogInterface.OnClickListener {

  public final Token chat;

  public DeleteChatClickListener(Token chat) {
    this.chat = chat;
  }

  public void onClick(DialogInterface dialogInterface, int i) {
    Token chat = this.chat;
    SyncService.postNormal("SyncCentral.deleteChat", new DeleteChatTask(chat));
  }
}
