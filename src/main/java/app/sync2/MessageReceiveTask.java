/*
 * Copies messages of one chat into several target chats, unless SyncCentral reports any target as
 * actionable. Each id is resolved from the chat's cached history first, then from the store. Each
 * resolved message with a media payload is recreated once per target; the copies are inserted in
 * one call, then added to cached target histories and to badges. Afterwards each target gets a
 * messages refresh, and unsent messages are sent.
 */
package app.sync2;

import app.chat.cursor.ChatHistory;
import app.chat.store.ChatMessage;
import app.chat.store.DbMessageCentral;
import app.enterprise.EnterpriseFacet;
import app.media.ComparablePlayable;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.token.Token;
import app.ui.AndroidUtils;

import com.lorvalix.R;

public final class MessageReceiveTask implements Runnable {

  public final Token[] chats;
  public final Token chat;
  public final long[] messageIds;

  public MessageReceiveTask(Token[] chats, Token chat, long[] messageIds) {
    this.chats = chats;
    this.chat = chat;
    this.messageIds = messageIds;
  }

  public void run() {
    // If any target is actionable, the whole task does nothing, including the refresh broadcasts
    // and the unsent-message send.
    if (!SyncCentral.anyActionable(this.chats)) {
      DbMessageCentral messages = SyncService.INSTANCE.messages;
      Token chat = this.chat;
      long[] messageIds = this.messageIds;
      ChatHistory history = messages.cache.get(chat);
      int length = messageIds.length;
      ComparablePlayable[] found = new ComparablePlayable[length];
      for (int i = 0; i < length; i++) {
        long messageId = messageIds[i];
        ComparablePlayable message = null;
        if (history != null) {
          message = history.getById(messageId);
        }
        if (message == null) {
          // A missing history or a cache miss falls back to the store; an id found in neither
          // place leaves its slot null.
          message = messages.store.loadMessage(messageId);
        }
        if (message != null) {
          found[i] = message;
        }
      }
      // A null slot from an unresolved id is skipped.
      for (ComparablePlayable original : found) {
        if (original == null) {
          continue;
        }
        MediaSource source = ((ChatMessage) original).payload;
        // Messages without a payload produce no copies.
        if (source != null) {
          byte type = source.getType();
          KeyedPayload keyed = source.getPayload();
          // The keyed payload's bytes are preferred; the source's own bytes are used only when
          // there is no keyed payload.
          byte[] payload = keyed == null ? source.getBytes() : keyed.getBytes();
          Token[] targets = this.chats;
          Token forwardJid = ((ChatMessage) original).forwardJid;
          SyncService.updateUiThreadFlag();
          EnterpriseFacet enterpriseFacet = SyncService.INSTANCE.enterpriseCentral.getFacet();
          // The guest check repeats for each message with a payload, so two such messages show the
          // expired toast twice and produce no copies.
          if (enterpriseFacet != null && enterpriseFacet.isGuestAccount()) {
            AndroidUtils.showToast(R.string.str_enterprise_err_expired, new Object[0]);
          } else {
            ChatMessage[] copies = new ChatMessage[targets.length];
            for (int i = 0; i < copies.length; i++) {
              Token target = targets[i];
              // Each copy takes the original's type, payload bytes and forwardJid plus the
              // target's enterprise chat; the other arguments are fixed.
              copies[i] = ChatMessage.create(target, type, (byte) 0, payload, null, SyncService.INSTANCE.enterpriseCentral.getChatFor(target), null, forwardJid, null);
            }
            // The whole array is inserted in one call before any cached history or badge sees a
            // copy; histories not in the cache are skipped.
            messages.store.insertMessages(copies);
            for (int i = 0; i < targets.length; i++) {
              Token target = targets[i];
              ChatMessage copy = copies[i];
              ChatHistory targetHistory = messages.cache.get(target);
              if (targetHistory != null) {
                targetHistory.addMessage((ComparablePlayable) copy);
              }
              SyncService.INSTANCE.dbBadgeCentral.add(copy);
            }
            SyncService.INSTANCE.loadTracker.broadcastRecentsRefresh();
          }
        }
      }
      for (Token target : this.chats) {
        SyncService.INSTANCE.loadTracker.broadcastMessagesRefresh(target, "MessageNew");
      }
      SyncCentral.sendUnsentMessages();
    }
  }
}
