/*
 * Keeps chat messages in two layers, an in-memory ContactCache of per-chat histories and the
 * MessageDatabase store, and a chat's cached history is touched only when it is already loaded.
 * Reads check the cache first and fall back to the store. Writes go to the store and then adjust
 * the cache, badge counts, recent-chat entries and receipts. Most entry points call
 * SyncService.updateUiThreadFlag before they work. onLoad runs a one-time migration guarded by a
 * preference marker, and buildMessage is a static factory that decodes a payload and checks
 * whether its referenced media is already on disk.
 */
package app.chat.store;

import app.sync.model.SyncConstants;
import app.media.KeyedPayload;

import app.media.ComparablePlayable;
import app.media.MediaSource;
import app.media.SerializableItem;
import app.sync2.Module;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.util.asyncresult.AsyncResult;
import app.util.asyncresult.ResultCallback;
import app.chat.cursor.ChatHistory;
import app.chat.cursor.ContactCache;
import app.poll.db.DbPollCentral;
import app.recent.cache.RecentCache;
import app.enterprise.EnterpriseFacet;
import app.sound.SoundCentral;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import contact.ContactId;
import contact.ProtocolConstants;
import app.binary.ByteReader;
import app.form.logic.Template;
import app.form.content.ContentPart;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.token.Token;
import app.util.LongSet;
import app.util.SortedStringSet;
import app.util.TextUtils2;
import app.util.TimedKeySet;
import app.util.Utils;

import com.lorvalix.R;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DbMessageCentral extends Module {
    /**
     * Per-chat message histories; cache.get returns null for chats that are not loaded, and most
     * methods then skip the in-memory update. onReset replaces the whole object.
     */
    public ContactCache cache = new ContactCache();
    public MessageDatabase store = new MessageDatabase();

    public void moveMessages(Token token, RecentCache cache) {
        SyncService.updateUiThreadFlag();
        this.store.updateRecent(token, cache);
    }

    /**
     * Returns two bytes, type then state, from the cached message when there is one; otherwise it
     * returns the store's bytes for the id, whose layout MessageDatabase decides.
     */
    public byte[] loadFlags(Token token, long keyId) {
        ChatHistory cache = this.cache.get(token);
        ChatMessage message = cache != null ? (ChatMessage) cache.getById(keyId) : null;
        if (message != null) {
            byte[] flags = new byte[2];
            flags[0] = message.type;
            flags[1] = message.state;
            return flags;
        }
        return this.store.loadBytesById(keyId);
    }

    @Override
    public void onLoad() {
        // Clearing first means no history built before the load survives it.
        cache.clear();
        AndroidUtils.getBuildInfo();
        // Reprocess the stored messages once for this marker
        if (!Utils.equalsSafe("release, 526, 2019.11.13", ActivityLauncher.getPrefStore().getString2("PrefUnknownMsgProcessed"))) {
            // Each awaiting payload is a wrapper: a leading byte is skipped and an inner byte
            // array is read. That array holds a type byte followed by the real payload bytes,
            // which are rebuilt into a typed payload with a derived state, content key and group.
            List<ChatMessage> messages = this.store.loadAwaitingMessages();
            if (!messages.isEmpty()) {
                for (ChatMessage message : messages) {
                    ByteReader reader = ActivityLauncher.readBuffer(message.payload.getBytes());
                    reader.readByte();
                    reader = ActivityLauncher.readBuffer(reader.readBytes());
                    byte type = reader.readByte();
                    message.payload = ChatMessage.createPayload(type, reader.readBytes(), message.jid, message.senderJid);
                    message.state = ChatMessage.resolveSortKey(type, false, false);
                    KeyedPayload item = message.payload.getPayload();
                    if (item != null) {
                        message.contentKey = item.getKey();
                    }
                    message.group = message.payload.getType();
                }
                // Groups messages by chat jid so storeMessages receives one list per chat, each in
                // the order loadAwaitingMessages returned.
                Map<Token, LinkedList<ComparablePlayable>> messagesByJid = new HashMap<>();
                for (ChatMessage message : messages) {
                    LinkedList<ComparablePlayable> slots = messagesByJid.get(message.jid);
                    if (slots == null) {
                        slots = new LinkedList<ComparablePlayable>();
                        messagesByJid.put(message.jid, slots);
                    }
                    slots.add(message);
                }
                this.store.storeMessages(messagesByJid, new ChatEventHandler(this));
            }
            // The system conversation is deleted and the marker is stored whether or not any
            // messages were found, so the block runs once per marker value.
            deleteConversation(ProtocolConstants.SYSTEM_ID);
            ActivityLauncher.getPrefStore().putString2("PrefUnknownMsgProcessed", "release, 526, 2019.11.13");
        }
    }

    /**
     * Walks every stored message of the chat and sends a delete through SyncCentral, one row id
     * per call, for each message whose jid equals SYSTEM_ID. It then clears the chat's receipts.
     */
    public final void deleteMedia(Token token) {
        for (ComparablePlayable message : this.store.loadChatMessages(token)) {
            if (Token.equalsNullSafe(((ChatMessage) message).jid, ProtocolConstants.SYSTEM_ID)) {
                SyncCentral.deleteMessages(((ChatMessage) message).jid,
                        new long[]{
                                ((ChatMessage) message).rowId
                        });
            }
        }
        SyncService.INSTANCE.receiptCentral.deleteByChat(token);
    }

    @Override
    public void onReset() {
        // Tables are reset before the new ContactCache replaces the old one, so later lookups find
        // no histories from before the reset.
        this.store.resetTables();
        this.cache = new ContactCache();
    }

    public Map<Byte, Map<Token, List<SerializableItem>>> getMessagesByType() {
        return this.store.loadMessagesByType();
    }

    public ChatMessage findMessage(ContactId content, long size) {
        return (ChatMessage) this.store.findMessage(content, size);
    }

    /**
     * Only user tokens get the media cleanup. For every token the recent entry is removed and the
     * stored chat is cleared before badges are refreshed.
     */
    public void deleteConversation(Token token) {
        if (ProtocolConstants.isUserToken(token)) {
            deleteMedia(token);
        }
        SyncService.INSTANCE.recentChatCentral.removeEntry(token);
        this.store.clearChat(token);
        SyncService.INSTANCE.dbBadgeCentral.refresh();
    }

    /**
     * A message loaded from the store is added through getOrCreate, so this creates the chat's
     * cached history if it was missing, unlike createMessage. Null is returned when neither the
     * cache nor the store has the id.
     */
    public ChatMessage getOrLoadMessage(Token token, long keyId) {
        SyncService.updateUiThreadFlag();
        ChatMessage message = getCachedMessage(token, keyId);
        if (message != null) {
            return message;
        }
        ChatMessage message2 = this.store.loadMessage(keyId);
        if (message2 != null) {
            this.cache.getOrCreate(token).addMessage(message2);
        }
        return message2;
    }

    public void updateStatus(Token token, long keyId, byte flags, byte state) {
        // The callback is empty, so only stored rows change here; cached copies stay as they were.
        this.store.updateMessagesBatch(new Token[]{token}, new long[]{keyId}, flags, state, new MessageDatabase.UpdateCallback() {
            @Override
            public void onUpdated(Token chatId, long rowId) {

            }
        });
    }

    /**
     * Searches the cached history first and queries the store when the chat is not cached or has
     * no match.
     */
    public ChatMessage findCachedMessage(Token token, ContactId content, long size) {
        ChatMessage message;
        ChatHistory cache = this.cache.get(token);
        if (cache != null) {
            message = (ChatMessage) cache.findMatching(content, size);
        } else {
            message = null;
        }
        if (message == null) {
            message = (ChatMessage) this.store.findMessage(content, size);
        }
        return message;
    }

    /**
     * Builds preview text for the given message ids, looking each one up in the cache and then the
     * store. Only groups 32, 44 and 40 contribute, using the payload name, the link text or the
     * poll title. A null array gives null; an array with no eligible messages gives an empty
     * string.
     */
    public String buildPreviewText(Token token, long[] slots) {
        if (slots == null) {
            return null;
        }
        // Becomes true after the first eligible message, even a poll that appended no title, so
        // every later entry is preceded by a blank line. Example: a group-32 message named "A"
        // followed by a group-44 message with text "B" gives "A\n\nB".
        boolean first = false;
        ChatHistory cache = this.cache.get(token);
        StringBuilder builder = new StringBuilder();
        for (long l : slots) {
            ChatMessage message = null;
            if (cache != null) {
                message = (ChatMessage) cache.getById(l);
            }
            if (message == null) {
                message = this.store.loadMessage(l);
            }
            if (message != null) {
                byte group = message.group;
                if (group == 32 ||
                        group == 44 ||
                        group == 40) {
                    if (first) {
                        builder.append("\n\n");
                    }
                    byte previewType = message.group;
                    if (previewType == 32) {
                        builder.append(message.payload.getName());
                    } else if (previewType == 44) {
                        builder.append(((LinkPreviewMessage) message.payload).text);
                    } else if (previewType == 40) {
                        Token pollToken = Token.parseTokenOrNull(message.contentKey);
                        PollStateView pollStateView = SyncService.INSTANCE.dbPollCentral.lookup(pollToken);
                        if (pollStateView != null) {
                            String title = ((Template) ((PollState) pollStateView).getRecord()).getSchema().plainText;
                            if (!TextUtils2.isNullOrEmpty(title)) {
                                builder.append(title);
                            }
                        }
                    }
                    first = true;
                }
            }
        }
        return builder.toString();
    }

    public ChatMessage createMessage(Token chatJid, byte messageType, byte mediaType, byte[] payloadBytes, byte[] extraBytes, Token senderJid, Token quoteToken) {
        SyncService.updateUiThreadFlag();
        EnterpriseFacet enterpriseInfo = SyncService.INSTANCE.enterpriseCentral.getFacet();
        // A guest enterprise account gets a toast and null, and nothing is stored.
        if (enterpriseInfo != null && enterpriseInfo.isGuestAccount()) {
            AndroidUtils.showToast(R.string.str_enterprise_err_expired, new Object[0]);
            return null;
        }
        ChatMessage message = ChatMessage.create(chatJid, messageType, mediaType, payloadBytes, extraBytes, SyncService.INSTANCE.enterpriseCentral.getChatFor(chatJid), senderJid, quoteToken, null);
        // The message is inserted into the store before the cache; a chat whose history is not
        // cached is not loaded here.
        this.store.insertMessage(message);
        ChatHistory cache = this.cache.get(chatJid);
        if (cache != null) {
            cache.addMessage(message);
        }
        SyncService.INSTANCE.dbBadgeCentral.add(message);
        SyncCentral.checkStranger(chatJid);
        // Play notification sound
        SoundCentral soundCentral = SyncService.INSTANCE.soundCentral;
        soundCentral.playSound(soundCentral.chatOutSoundId);
        return message;
    }

    /**
     * Only channel tokens can expire. With a stored meta value of 1000, keyId 999 is expired and
     * 1000 is not, and a value of 0 or less disables the check. buildMessage passes the message
     * timestamp as keyId.
     */
    public static boolean isExpired(Token token, long keyId) {
        if (ProtocolConstants.isChannelToken(token)) {
            long expiry = SyncService.INSTANCE.cacheManager.channelMetaCache.getMeta(token);
            if (expiry > 0 && keyId < expiry) {
                return true;
            }
        }
        return false;
    }

    public void setFlagsForRead(Token token, long keyId, boolean flag) {
        SyncService.updateUiThreadFlag();
        // The cached copy changes only when setFlagState reports success: to 21 when flag is true,
        // 20 otherwise.
        if (this.store.setFlagState(keyId, flag)) {
            setMessageFlags(token, keyId, false, flag ? (byte) 21 : (byte) 20);
        }
    }

    public void updateState(ContactId contactId, long messageId, byte contentType, TimedKeySet flags) {
        this.store.updateStatus(contactId, messageId, contentType, flags);
    }

    public void setMessageState(Token token, long messageId, byte flags, byte state) {
        SyncService.updateUiThreadFlag();
        // As in setFlagsForRead, the cache is updated only after updateStatusById returns true.
        if (this.store.updateStatusById(messageId, flags, state)) {
            setMessageFlags(token, messageId, false, state);
        }
    }

    public List<SerializableItem> getMessagesForContact(Token token) {
        return this.store.loadRecentMessages(token);
    }

    /**
     * Renames the stored chat from request to token. The media cleanup applies to the new token
     * when it is a user token, and the recent cache drops the entry for the pair.
     */
    public void updateChatId(Token request, Token token) {
        if (ProtocolConstants.isUserToken(token)) {
            deleteMedia(token);
        }
        MessageDatabase store = this.store;
        store.renameChat(request, token);
        SyncService.INSTANCE.recentChatCentral.recentCache.remove(request, token);
        SyncService.INSTANCE.dbBadgeCentral.refresh();
    }

    public ChatMessage getCachedMessage(Token token, long keyId) {
        ChatHistory cache = this.cache.get(token);
        return cache != null ? (ChatMessage) cache.getById(keyId) : null;
    }

    /**
     * Adds the string form of id to the message's SortedStringSet of extras, creating the set when
     * absent. A null id, or a message found in neither the cache nor the store, gives null. The
     * cached history gets the updated message only when the store write succeeds and the chat is
     * cached, yet the found message is returned either way.
     */
    public ChatMessage addTag(Token contact, ContactId target, long keyId, Token id) {
        SyncService.updateUiThreadFlag();
        if (id == null) {
            return null;
        }
        ChatMessage message = findCachedMessage(contact, target, keyId);
        if (message == null) {
            return null;
        }
        SortedStringSet set = message.extra;
        if (set == null) {
            set = new SortedStringSet();
        }
        set.add(id.toString());
        if (this.store.updateExtras(message.rowId, set)) {
            ChatHistory cache = this.cache.get(contact);
            if (cache != null) {
                message.extra = set;
                cache.addMessage(message);
            }
        }
        return message;
    }

    public void refreshMessages(Token token) {
        // markIdsByState returns the affected ids or null. Each id present in the cached history
        // is marked failed; ids without a cached message are skipped.
        LongSet markers = this.store.markIdsByState(token, true);
        if (markers != null) {
            ChatHistory cache = this.cache.get(token);
            if (cache != null) {
                for (long keyId : markers.getValues()) {
                    ChatMessage message = (ChatMessage) cache.getById(keyId);
                    if (message != null) {
                        message.markFailed();
                    }
                }
            }
        }
    }

    /**
     * Runs the query through AsyncResult under a fixed name, with LoadRequest carrying this
     * instance and the chat token.
     */
    public void loadMedia(Token token, AsyncResult<List<SerializableItem>> result) {
        result.load("DbMessageCentral.getMediaForContact", new LoadRequest(this, token));
    }

    /**
     * The query AsyncResult.load runs off the main thread: the media messages of one chat.
     */
    public static class LoadRequest implements ResultCallback<List<SerializableItem>> {
        /**
         * The DbMessageCentral the request belongs to; key is the chat whose media is loaded.
         */
        public final DbMessageCentral owner;
        public final Token key;

        public LoadRequest(DbMessageCentral owner, Token key) {
            this.owner = owner;
            this.key = key;
        }
    }

    public void deleteMessages(Token token, long[] messageIds) {
        removeMessagesAndNotify(token, messageIds, true);
    }

    /**
     * Cached entries are removed before the store delete, and receipts are deleted only for the
     * messages the store reports as removed. The finally block refreshes badges even when
     * messageIds is null or a step throws.
     */
    public void removeMessagesAndNotify(Token token, long[] messageIds, boolean notifyUser) {
        SyncService.updateUiThreadFlag();
        try {
            ChatHistory chatCache = this.cache.get(token);
            if (messageIds != null) {
                if (chatCache != null) {
                    for (long l : messageIds) {
                        chatCache.removeMessage(l);
                    }
                }
                List<ComparablePlayable> deletedMessages = this.store.deleteMessages(token, messageIds, notifyUser);
                SyncService.INSTANCE.receiptCentral.deleteReceipts(token, deletedMessages);
            }
        } finally {
            SyncService.INSTANCE.dbBadgeCentral.refresh();
        }
    }

    /**
     * Clears both the chat and its messages in the store and drops the whole cached history. The
     * recent entry and receipts are removed before the badge refresh.
     */
    public void deleteContactData(Token token) {
        this.store.clearChat(token);
        this.store.deleteMessagesForChat(token);
        this.cache.remove(token);
        SyncService.INSTANCE.recentChatCentral.removeEntry(token);
        SyncService.INSTANCE.receiptCentral.clearChat(token);
        SyncService.INSTANCE.dbBadgeCentral.refresh();
    }

    /**
     * Deletes through deleteChatMessages with the given identifier but drops the whole cached
     * history, so the next getOrLoadMessage for this chat reads from the store.
     */
    public void deleteMessageById(Token token, Long identifier) {
        SyncService.updateUiThreadFlag();
        this.store.deleteChatMessages(token, identifier);
        this.cache.remove(token);
        SyncService.INSTANCE.dbBadgeCentral.refresh();
        SyncService.INSTANCE.receiptCentral.clearChat(token);
    }

    public void updateUnread(Token jid, Token senderJid) {
        SyncService.updateUiThreadFlag();
        SyncService.INSTANCE.dbBadgeCentral.refresh();
        this.store.updateChatMember(jid, senderJid);
    }

    /**
     * Updates only a cached history and never writes the store, so callers update the store first,
     * as setFlagsForRead and setMessageState do.
     */
    public void setMessageFlags(Token token, long keyId, boolean flag, byte flags) {
        SyncService.updateUiThreadFlag();
        ChatHistory cache = this.cache.get(token);
        if (cache != null) {
            cache.updateMessage(keyId, flag, flags);
        }
    }

    /**
     * The cache receives the new message before the store replaces the row stored under oldId.
     */
    public void replaceMessage(Token chatJid, long oldId, ChatMessage newMessage) {
        SyncService.updateUiThreadFlag();
        ChatHistory cache = this.cache.get(chatJid);
        if (cache != null) {
            cache.addMessage(newMessage);
        }
        this.store.updateMessage(chatJid, oldId, newMessage);
    }

    /**
     * Static factory for a message that has not been stored yet, with rowId starting at -1. The
     * payload is decoded from bytes, and group and content key come from the decoded payload.
     * State comes from resolveSortKey with the expiry and reuse checks, and extraBytes, when
     * present, become the thumbnail record.
     */
    public static ChatMessage buildMessage(Token chatJid, Token senderJid, ContactId content, long size, byte group, byte flags, byte type, long timestamp, byte[] bytes, byte[] extraBytes, Token ownerJid, Token quoteJid, Token linkedJid) {
        boolean expired = isExpired(chatJid, timestamp);
        boolean reusable = DbPollCentral.isReusable(chatJid);
        ChatMessage message = new ChatMessage(group, ownerJid, linkedJid);
        message.rowId = -1;
        message.jid = chatJid;
        message.senderJid = senderJid;
        message.content = content;
        message.size = size;
        message.flags = flags;
        message.timestamp = timestamp;
        message.type = type;
        MediaSource record = ChatMessage.createPayload(group, bytes, chatJid, senderJid);
        message.group = record.getType();
        KeyedPayload item = record.getPayload();
        if (item != null) {
            message.contentKey = item.getKey();
        }
        // resolveSortKey receives the group argument, not record.getType(), which was already
        // written into message.group.
        message.state = ChatMessage.resolveSortKey(group, expired, reusable);
        message.thumbnail = extraBytes == null ? null : new MediaRecord(extraBytes);
        message.quoteJid = quoteJid;
        message.payload = record;
        // State 20 is set when all files the message refers to are already present
        if (message.state != 20) {
            SyncService.updateUiThreadFlag();
            boolean flag = false;
            byte contentType = message.group;
            String key = message.contentKey;
            boolean outgoing = message.isMediaType();
            // The file check applies only when a content key exists and SyncConstants treats the
            // group as a media type.
            if (key != null && SyncConstants.isMediaType(contentType)) {
                // For polls (group 40), every part collected from the template must exist as a
                // shared file. An empty part list counts as all found, and a poll that lookup
                // cannot find leaves flag false.
                if (contentType == 40) {
                    Token pollToken = Token.parseTokenOrNull(key);
                    PollStateView pollState = SyncService.INSTANCE.dbPollCentral.lookup(pollToken);
                    if (pollState != null) {
                        List<ContentPart> parts = new LinkedList<>();
                        ((Template) ((PollState) pollState).getRecord()).group.collectValues(parts);
                        boolean allFound = true;
                        for (ContentPart part : parts) {
                            if (!ActivityLauncher.getSharedFile(part, outgoing).exists()) {
                                allFound = false;
                                break;
                            }
                        }
                        flag = allFound;
                    }
                } else {
                    // Other media types resolve a single file through the attachment cache; a null
                    // result leaves the state unchanged.
                    File mediaFile = SyncService.INSTANCE.attachmentCache.resolveTypedFile(contentType, outgoing, key);
                    if (mediaFile != null) {
                        flag = mediaFile.exists();
                    }
                }
            }
            if (flag) {
                message.state = 20;
            }
        }
        return message;
    }

    @Override
    public String getName() {
        return "DbMessageCentral";
    }
}
