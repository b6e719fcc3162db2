/*
 * Dialog button handler that, on any click, queues a ClearChatTask for its chat on the service's
 * normal queue; the button index is ignored.
 */
package app.sync2;

import android.content.DialogInterface;

import app.token.Token;

public final class ClearChatClickListener implements DialogInterface.OnClickListener {

  public final Token chat;

  public ClearChatClickListener(Token chat) {
    this.chat = chat;
  }

  public void onClick(DialogInterface dialogInterface, int i) {
    Token chat = this.chat;
    SyncService.postNormal("SyncCentral.deleteChat", new ClearChatTask(chat));
  }
}
