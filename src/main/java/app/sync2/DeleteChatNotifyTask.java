/*
 * Follow-up work after a chat is deleted, split by the forEveryone flag. With the flag set, type
 * one to three chats are reported through ActivityLauncher and type nine chats send a
 * FacetExitRequest. Without it, a flagged orphan contact is removed, and a toast naming the kind
 * of chat may be posted on the main thread.
 */
package app.sync2;

import android.content.res.Resources;

import com.lorvalix.R;

import contact.ProtocolConstants;
import app.sync.request.FacetExitRequest;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

public final class DeleteChatNotifyTask implements Runnable {

  public final boolean forEveryone;
  public final Token chat;
  public final long chatId;
  public final boolean showToast;

  public DeleteChatNotifyTask(boolean forEveryone, Token chat, long chatId, boolean showToast) {
    this.forEveryone = forEveryone;
    this.chat = chat;
    this.chatId = chatId;
    this.showToast = showToast;
  }

  public void run() {
    if (this.forEveryone) {
      // With forEveryone set, chats of any other type get no action at all.
      if (this.chat.isTypeOneToThree()) {
        ActivityLauncher.reportPollView(this.chatId, this.chat);
      } else if (this.chat.isTypeNine()) {
        new FacetExitRequest(this.chatId, this.chat).send();
      }
    } else {
      Token chat = this.chat;
      if (SyncCentral.isFlagged(chat)) {
        SyncCentral.removeOrphanContact(chat);
      }
      // The toast is posted whether or not the contact was flagged.
      if (this.showToast) {
        AndroidUtils.mainHandler.post(new Runnable() {
          public void run() {
            Resources resources = SyncService.getResources();
            // The label is tested in order: hasTypeThree first, then type two or three, then type
            // nine, else group. A token matching hasTypeThree therefore shows the exchange label
            // even if the channel test would also match.
            AndroidUtils.makeCenteredToast(resources.getString(R.string.arg_deleted, ProtocolConstants.hasTypeThree(DeleteChatNotifyTask.this.chat) ? resources.getString(R.string.str_exchange) : DeleteChatNotifyTask.this.chat.isTypeTwoOrThree() ? resources.getString(R.string.str_channel) : DeleteChatNotifyTask.this.chat.isTypeNine() ? resources.getString(R.string.str_enterprise) : resources.getString(R.string.str_group)));
          }
        });
      }
    }
  }
}
