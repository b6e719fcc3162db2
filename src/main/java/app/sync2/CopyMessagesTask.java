/*
 * Builds preview text for the chosen messages of a chat on the calling thread, then copies it to
 * the clipboard and shows a toast on the main thread.
 */
package app.sync2;

import com.lorvalix.R;

import app.token.Token;
import app.ui.AndroidUtils;

public final class CopyMessagesTask implements Runnable {

  public final Token chat;
  public final long[] messageIds;

  public CopyMessagesTask(Token chat, long[] messageIds) {
    this.chat = chat;
    this.messageIds = messageIds;
  }

  public void run() {
    final String buildPreviewText = SyncService.INSTANCE.messages.buildPreviewText(this.chat, this.messageIds);
    // Null text leaves both the clipboard and the toast untouched.
    if (buildPreviewText != null) {
      AndroidUtils.mainHandler.post(new Runnable() {
        public void run() {
          AndroidUtils.copyToClipboard(SyncService.INSTANCE.context, buildPreviewText, false);
          // More than one id uses the counted string; for example, 3 ids format
          // arg_messages_copied with 3. A single id uses the fixed singular string.
          AndroidUtils.makeCenteredToast(CopyMessagesTask.this.messageIds.length > 1 ? AndroidUtils.formatStringWithNumber(R.string.arg_messages_copied, CopyMessagesTask.this.messageIds.length) : SyncService.getResources().getString(R.string.str_message_copied));
        }
      });
    }
  }
}
