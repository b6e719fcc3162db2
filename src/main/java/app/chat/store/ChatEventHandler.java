/*
 * Handles a message inserted into the message database. It checks the owner token through
 * SyncCentral, appends the message to the owner's history only if that history is already cached,
 * and adds the message to the badge tracker. If the owner's chat is the selected one, it also
 * broadcasts a refresh. For group 40 it picks the user the message concerns, and when that user
 * matches the single user id and the content token has no poll entry, it records the message in
 * the usage cache and saves it.
 */
package app.chat.store;

import app.sync.MessageRecord;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.cache.store.UsageCache;
import app.chat.cursor.ChatHistory;
import app.ui.util.ActivityLauncher;
import app.token.Token;

public class ChatEventHandler implements MessageDatabase.MessageVisitor {
  public final DbMessageCentral service;

  public ChatEventHandler(DbMessageCentral s) {
    service = s;
  }

  public void onInserted(Token owner, ChatMessage message) {
    SyncCentral.checkStranger(owner);
    ChatHistory list = service.cache.get(owner);
    // Histories that are not loaded are skipped; they will read the message from the database
    // later.
    if (list != null) {
      list.addMessage(message);
    }

    SyncService.INSTANCE.dbBadgeCentral.add(message);
    Token selected = SyncService.INSTANCE.recentChatCentral.selectedChatId;
    if (selected != null && Token.equalsNullSafe(selected, owner)) {
      SyncService.INSTANCE.loadTracker.broadcastMessagesRefresh(owner, "MessageNew");
    }
    if (message.group == 40) {
      Token user = message.jid;
      // For jids that pass isTypeOneToThree or isTypeFourOrFive, the sender is used. Otherwise
      // media messages keep the chat jid and other messages use the sender.
      if (user.isTypeOneToThree() || user.isTypeFourOrFive()) {
        user = message.senderJid;
      } else {
        user = message.isMediaType() ? message.jid : message.senderJid;
      }
      if (Token.equalsNullSafe(ActivityLauncher.getSingleUserId(), user)) {
        String bytes = message.contentKey;
        Token contentToken = Token.parseTokenOrNull(bytes);
        if (SyncService.INSTANCE.dbPollCentral.lookup(contentToken) == null) {
          MessageRecord record = new MessageRecord(message.jid, message.rowId, String.valueOf(contentToken), message.timestamp, true, message.targetJid);
          UsageCache cache = SyncService.INSTANCE.cacheManager.usageCache;
          // The full entry list is saved after each addition, so the stored keys match the
          // in-memory list.
          cache.entries.add(record);
          cache.saveKeys(cache.entries);
        }
      }
    }
  }
}
