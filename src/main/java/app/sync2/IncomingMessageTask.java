/*
 * Switches the media transfer of a received message by reading two stored flag bytes, status and
 * state. Status 1 or state 18 either cancels a registered progress record or moves the flags to
 * status 2 or state 19. With media-download preference 3, it queues the download instead. Status 2
 * or state 19 moves the flags back to status 1 or state 18 and queues art or a full download. Each
 * branch that changes the flags broadcasts a refresh for that message row.
 */
package app.sync2;

import app.chat.store.ChatMessage;
import app.chat.store.DbMessageCentral;
import app.chat.store.EventBuffer.PendingJids;
import app.media.ComparablePlayable;
import app.media.KeyedPayload;
import app.presence.state.ProgressRecord;
import app.presence.state.ProgressState;
import app.presence.state.ProgressTask;
import app.storage.MediaFileStore;
import app.token.Token;
import app.ui.util.ActivityLauncher;

public final class IncomingMessageTask implements Runnable {

  public final Token chat;
  public final ComparablePlayable message;
  public final KeyedPayload encryption;

  public IncomingMessageTask(Token chat, ComparablePlayable message, KeyedPayload encryption) {
    this.chat = chat;
    this.message = message;
    this.encryption = encryption;
  }

  public void run() {
    // A null result means there are no stored flags for the row, and the task does nothing.
    byte[] loadFlags = SyncService.INSTANCE.messages.loadFlags(this.chat, ((ChatMessage) this.message).rowId);
    if (loadFlags != null) {
      KeyedPayload encryption = this.encryption;
      Token chat = this.chat;
      ComparablePlayable message = this.message;
      SyncService service = SyncService.INSTANCE;
      DbMessageCentral messages = service.messages;
      MediaFileStore fileStore = service.attachmentCache;
      String key = encryption.getKey();
      ChatMessage chatMessage = (ChatMessage) message;
      long rowId = chatMessage.rowId;
      byte group = chatMessage.group;
      byte status = loadFlags[0];
      byte state = loadFlags[1];
      // Status is tested together with state, so status 1 with state 19 takes this first branch
      // and never reaches the second.
      if (state == 18 || status == 1) {
        ProgressState progressState = SyncService.INSTANCE.progressRegistry.get(key);
        if (progressState == null) {
          // Status 1 takes priority here: only the status byte becomes 2, and the state is left as
          // it is.
          if (status == 1) {
            messages.updateStatus(chat, rowId, status, (byte) 2);
          } else if (ActivityLauncher.getPrefStore().getMediaDownload() == 3) {
            fileStore.enqueueDownload(chat, rowId, encryption, group, true, chatMessage.isMediaType());
            return;
          } else {
            messages.setMessageState(chat, rowId, state, (byte) 19);
          }
          SyncService.INSTANCE.loadTracker.broadcastMessageRefresh(chat, rowId);
          return;
        }
        ProgressRecord progressRecord = (ProgressRecord) progressState;
        // A registered progress record is cancelled through the normal queue; the flags stay
        // unchanged and no refresh is broadcast.
        SyncService.postNormal("ProgressReport.cancel", new ProgressTask(progressRecord));
      } else if (state == 19 || status == 2) {
        // Status 2 takes priority over state 19: status goes to 1 and art is queued; otherwise
        // state goes to 18 and a full download is queued.
        if (status == 2) {
          messages.updateStatus(chat, rowId, status, (byte) 1);
        } else {
          messages.setMessageState(chat, rowId, state, (byte) 18);
        }
        if (status == 2) {
          fileStore.enqueueArt(new PendingJids(chat, rowId), key, group);
        } else {
          fileStore.enqueueDownload(chat, rowId, encryption, group, true, chatMessage.isMediaType());
        }
        SyncService.INSTANCE.loadTracker.broadcastMessageRefresh(chat, rowId);
      }
    }
  }
}
