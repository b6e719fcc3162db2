/*
 * Takes the frames SyncChatClient decodes and applies each one: contact data goes to the contact
 * store, rosters to the roster objects, queued message pages to the message store, and receipts,
 * poll counts and presence to their trackers. Each change ends in a broadcast so the screens
 * refresh, and a roster change then subscribes the added ids and unsubscribes the dropped ones.
 * The static methods send subscriptions through the client after recording the id in a
 * ProbeManager set reached through state(), so each id goes out at most once per connection.
 * onDisconnect empties those sets, while queueOffsets is static and is left as it is.
 */
package app.sync.chat;

import app.binary.ByteReader;
import app.chat.store.ChatEventHandler;
import app.chat.store.ChatMessage;
import app.chat.store.DbMessageCentral;
import app.db.roster.RosterBase;
import app.db.roster.RosterFilter;
import app.form.logic.Marker;
import app.media.ComparablePlayable;
import app.facet.db.FacetRecord;
import app.notify.SaveAction;
import app.notify.contact.ChatContact;
import app.notify.contact.ContactCentral;
import app.notify.contact.ContactEntry;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.poll.vote.PollStats;
import app.presence.state.BroadcastSender;
import app.sync.model.PermissionSplit;
import app.sync.model.SyncItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.sync2.TaskExecutor;
import app.sync2.UpdateMessageTask;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.ByteStringMap;
import app.util.TimedKeySet;
import contact.ContactId;
import contact.DataInput;
import contact.ProtocolConstants;

import com.weltatix.dto.msg.DtoMsgOpen;
import com.weltatix.dto.sig.messages.DtoMsgReceipt;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Applies what the chat server sends to the local stores, and keeps the per-connection
 * subscription state. SyncChatClient decodes the frame type and hands each frame here on the
 * service thread; the statics below are what the rest of the app calls to subscribe, unsubscribe
 * and ask for rosters. Frame numbers follow the server's codes (the method names are older than
 * the codes they now carry).
 */
public class SyncChatHandler {

    /**
     * The last queue offsets seen in drains, by queue: the single queue under the user's own id,
     * each multicast queue under its chat id. 0 asks the server to start from its committed offset.
     */
    public static final Map<Token, Long> queueOffsets = Collections.synchronizedMap(new HashMap<Token, Long>());

    /**
     * The statics read and write this object through state(), and onDisconnect empties it at the
     * end of each session.
     */
    public final ProbeManager connectionState = new ProbeManager();
    /**
     * One shared task: run broadcasts whatever reason holds at that moment, so reason is to be set
     * before the task is posted.
     */
    public final ResetTask resetTask = new ResetTask();

    //region TASKS

    /**
     * Everything the socket delivers and everything sent to it goes through the service thread,
     * where the stores expect to be used. now puts the task ahead of normal work.
     */
    public void postTask(String tag, Runnable task, boolean now) {
        TaskExecutor.execute(tag, task, now ? TaskExecutor.Priority.HIGH : TaskExecutor.Priority.NORMAL);
    }

    /**
     * The first frame of every connection: who this device is and whether the app is in front.
     */
    public DtoMsgOpen buildOpenMessage() {
        DtoMsgOpen open = new DtoMsgOpen();
        open.deviceId = ActivityLauncher.getDeviceId();
        open.singleId = ActivityLauncher.getSingleUserId();
        // Wall-clock milliseconds taken when the frame is built, not when the session began.
        open.updateTime = System.currentTimeMillis();
        // 1 is the Android client, as in the device details sent with deviceUpdate.
        open.osType = 1;
        open.versionStr = AndroidUtils.getBuildInfo();
        open.processOnline = SyncService.isLoading();
        open.encrypt = null;
        return open;
    }

    /**
     * Called once per outage, when an established session drops.
     */
    public void onDisconnect() {
        // Posted with now=true so the reset runs ahead of queued normal work. The flag goes false
        // first, which broadcasts the change. reset then empties the subscription sets, so each
        // subscribe call of the next session goes out again instead of being skipped as a
        // duplicate. Presence is cleared last because its subscriptions no longer hold.
        postTask("SyncChatHandler.onDisconnect", new Runnable() {
            @Override
            public void run() {
                connectionState.setConnected(false);
                connectionState.reset();
                SyncService.INSTANCE.presenceManager.clearAll();
            }
        }, true);
    }
    //endregion

    //region FRAMES

    /**
     * [70] An RPC answer.
     */
    public void onChatAdded(DataInput payload) {
        // The payload is passed on unread; rpcManager reads it.
        SyncService.INSTANCE.rpcManager.onResponse(payload);
    }

    /**
     * [101] The server has no roster of this code (for the chat, where the code is per chat): the
     * local copy is dropped.
     */
    public void onHello(DataInput payload) {
        // Every DataInput in these frame methods is cast to ByteReader, so they expect that reader
        // type.
        ByteReader reader = (ByteReader) payload;
        byte code = reader.readByte();
        Token chatId = reader.readId();
        SyncService service = SyncService.INSTANCE;
        // Codes 66 and 67 are per-chat rosters, dropped by chat id. Other codes go to the
        // user-wide roster from rosterFor, and its takeFilter result is passed to
        // applyRosterChange. An unknown code drops nothing, but the refresh below still goes out.
        if (code == 66) {
            service.rosterGroupSingle.removeFilter(chatId);
        } else if (code == 67) {
            service.rosterGroupChatFilter.removeFilter(chatId);
        } else {
            RosterBase roster = rosterFor(code);
            if (roster != null) {
                applyRosterChange(code, roster.takeFilter());
            }
        }
        broadcastRosterRefresh(code, chatId);
    }

    /**
     * [102] The contact no longer exists on the server.
     */
    public void handleIncoming(DataInput payload) {
        Token contactId = ((ByteReader) payload).readId();
        // Removed from the contact set so that a later subscribe for this id is sent again rather
        // than skipped.
        state().connectedSet.remove(contactId);
        SyncService.INSTANCE.contacts.removeContact(contactId);
        broadcastContact(contactId);
    }

    /**
     * [104] Progress of a poll that is being sent out: a percentage (null when unknown) and the time
     * it has taken.
     */
    public void onRefresh(DataInput payload) {
        ByteReader reader = (ByteReader) payload;
        Token pollId = reader.readId();
        String percentage = reader.readString();
        long deltaTime = reader.readLong();
        SyncService.INSTANCE.transferProgressCache.updateProgress(pollId,
                percentage == null ? null : Integer.valueOf(percentage), deltaTime);
        SyncService.INSTANCE.loadTracker.broadcastPollRefresh(pollId);
    }

    /**
     * [106] A server callback: a code and its JSON, handed to the screens that wait for it.
     */
    public void onReceipt(DataInput payload) {
        ByteReader reader = (ByteReader) payload;
        String code = reader.readString();
        String json = reader.readString();
        BroadcastSender broadcaster = SyncService.INSTANCE.loadTracker;
        // Only the two codes below reach the screens; any other code is logged and dropped.
        if ("WebValidate".equals(code)) {
            broadcaster.broadcastWebValidate(json);
        } else if ("WebRefresh".equals(code)) {
            broadcaster.broadcastWebRefresh(json);
        } else {
            AppLogger.logInfo("SyncChatHandler.onReceipt, unhandled code = %s", code);
        }
    }

    /**
     * [74] A contact's privacy settings changed; its data is fetched again.
     */
    public void onChatUpdated(DataInput payload) {
        Token singleId = ((ByteReader) payload).readId();
        // The fresh data comes back in a later frame; the refresh goes out at once.
        SyncService.INSTANCE.syncChatClient.getSingleSnap(singleId);
        SyncService.INSTANCE.loadTracker.broadcastSingleRefresh(singleId);
    }

    /**
     * [75] Contact data for a subscribed contact, group, channel or facet, saved to the contact
     * store; [76] (snapshot) the data of a contact that is not in the store, kept in the snapshot
     * cache only.
     */
    public void onRevoke(boolean snapshot, DataInput payload) {
        ByteReader reader = (ByteReader) payload;
        if (snapshot) {
            // The bytes are kept whole, and a second reader over them reads the leading id, so the
            // cached bytes still start with that id.
            byte[] bytes = remaining(reader);
            Token contactId = ActivityLauncher.readBuffer(bytes).readId();
            // With no cacheManager nothing is stored, but the refresh below is still sent.
            if (SyncService.INSTANCE.cacheManager != null) {
                SyncService.INSTANCE.cacheManager.channelPollCaches.storeSnapContact(contactId.toString(), bytes);
            }
            SyncService.INSTANCE.loadTracker.broadcastSnapSingleRefresh(contactId);
            return;
        }
        // createEntry reads the payload itself; a result that is not a ContactEntry is ignored and
        // sends no broadcast.
        SyncItem item = ContactCentral.createEntry(payload);
        if (item instanceof ContactEntry) {
            ContactEntry entry = (ContactEntry) item;
            SaveAction action = SyncService.INSTANCE.contacts.acceptContact(entry);
            if (entry instanceof FacetRecord && action != SaveAction.NO_CHANGE
                    && ((RosterFilter) ActivityLauncher.getPollTheme((byte) 106)).isBlocked(entry.contactId)) {
                // A new or changed enterprise (a facet of the user's facet roster; a category facet
                // is only stored): its facet is (re)built and its self contact asked for.
                SyncService.INSTANCE.enterpriseCentral.onConfigChanged((FacetRecord) entry);
            }
            if (entry instanceof ChatContact && entry.contactId.equals(ActivityLauncher.getSingleUserId())) {
                // The user's own data: the own-profile store holds the name, photo and number.
                ActivityLauncher.getFavoriteCache().saveContact((ChatContact) entry);
            }
            // Sent for every accepted entry, even when acceptContact reports NO_CHANGE.
            broadcastContact(entry.contactId);
            if (action == SaveAction.INSERT && entry instanceof ChatContact) {
                // A new contact is a new row of the contact lists, which rebuild on the singles
                // refresh: a list built before its data came would leave it out.
                SyncService.INSTANCE.loadTracker.broadcastSinglesRefresh();
            }
        }
    }

    /**
     * [77] A roster changed on the server; the new one is asked for from the offset held here.
     */
    public void onPrivacyCheck(DataInput payload) {
        ByteReader reader = (ByteReader) payload;
        byte code = reader.readByte();
        Token chatId = reader.readId();
        // The per-chat codes need the chat id and that chat's own timestamp; any other code names
        // a roster of the user, which requestSync asks for under the user's id.
        if (code == 66 || code == 67) {
            requestChatSync(code, chatId);
        } else {
            requestSync(code);
        }
    }

    /**
     * [78] A roster: its code, the chat it belongs to, its time and the full list of ids.
     */
    public void onEnterpriseContact(DataInput payload) {
        ByteReader reader = (ByteReader) payload;
        byte code = reader.readByte();
        Token chatId = reader.readId();
        long timestamp = reader.readLong();
        Token[] ids = Token.parseTokens(reader);
        SyncService service = SyncService.INSTANCE;
        PermissionSplit split;
        // For 66 the chat's member list is replaced in one call. For 67 the chat's filter is
        // cleared and rebuilt one id at a time, so split keeps only the last setFilter result and
        // stays null when ids is null or empty.
        if (code == 66) {
            split = service.rosterGroupSingle.setFilter(chatId, ids, timestamp);
        } else if (code == 67) {
            service.rosterGroupChatFilter.removeFilter(chatId);
            split = null;
            if (ids != null) {
                for (Token id : ids) {
                    split = service.rosterGroupChatFilter.setFilter(chatId, id, timestamp);
                }
            }
        } else {
            RosterBase roster = rosterFor(code);
            if (roster == null) {
                // An unknown user-wide code is logged and sends no refresh broadcast.
                AppLogger.logInfo("SyncChatHandler.onEnterpriseContact, unknown roster = %s", code);
                return;
            }
            split = roster.setFilter(ids, timestamp);
        }
        // split is null for 67 with no ids; applyRosterChange reads split.added and acts only on
        // 63, 65 and 106.
        if (split != null) {
            applyRosterChange(code, split);
        }
        broadcastRosterRefresh(code, chatId);
    }

    /**
     * [80] New vote counts of a poll.
     */
    public void onSubscribeResponse(DataInput payload) {
        ByteReader reader = (ByteReader) payload;
        Token pollId = reader.readId();
        // The byte between the poll id and the counts is read only to move past it.
        reader.readByte();
        PollStateView poll = SyncService.INSTANCE.dbPollCentral.lookup(pollId);
        // A poll the device does not hold is skipped, and its counts are not kept.
        if (poll == null) {
            return;
        }
        // The lookup result must be a PollState for this cast; the counts are read from the rest
        // of the payload.
        PollStats stats = PollStats.create(((PollState) poll).getRecord(), reader);
        // The screens hear only when applyUpdate reports a change.
        if (SyncService.INSTANCE.dbPollCentral.applyUpdate(poll, stats)) {
            SyncService.INSTANCE.loadTracker.broadcastPollRefresh(pollId);
        }
    }

    /**
     * [81] The server accepted a message this device sent: its state moves on (to OutServerAck).
     * Nothing is sent again from here: messages still unacknowledged would go out once more on
     * every acknowledgement (the outbox is flushed on sign-in).
     */
    public void applySetting(ContactId deviceId, long messageId, byte state) {
        applyState(deviceId, messageId, state);
    }

    /**
     * [82] Presence of a contact: online, offline (with the last-seen time) or typing in a chat.
     */
    public void applyReceiptAction(Token chatId, byte onlineCode, String params) {
        SyncService service = SyncService.INSTANCE;
        if (onlineCode == 27) {
            // When params is null the chat itself is the typer, as in a single chat; otherwise
            // params names the typer.
            Token typer = params == null ? chatId : Token.parseTokenOrNull(params);
            // Typing in a single chat is kept without a chat (the typer is the chat); in a group
            // under the group.
            service.presenceManager.typingTracker.setTyping(typer,
                    ProtocolConstants.isMulticastToken(chatId) ? chatId : null);
            service.loadTracker.broadcastOnlineRefresh(chatId, true);
            return;
        }
        // params carries the last-seen time: "1234" gives 1234, while null, empty or unparseable
        // text leaves 0, and unparseable text is also logged.
        long lastSeen = 0L;
        if (params != null && !params.isEmpty()) {
            try {
                lastSeen = Long.parseLong(params);
            } catch (NumberFormatException e) {
                AppLogger.logError(e, "SyncChatHandler.applyReceiptAction, params = %s", params);
            }
        }
        service.presenceManager.updatePresence(chatId, onlineCode, lastSeen);
        // false marks a presence change; the typing branch above passes true.
        service.loadTracker.broadcastOnlineRefresh(chatId, false);
    }

    /**
     * [83] Messages wait in a queue: the user's own queue, or a group's or channel's.
     */
    public void onMessageRemoved(DataInput payload) {
        Token chatId = ((ByteReader) payload).readId();
        // A group or channel drains its own queue from the offset held under its id. Any other id
        // drains the user's single queue from the offset held under the user's id. A queue never
        // drained before starts from 0.
        if (ProtocolConstants.isMulticastToken(chatId)) {
            SyncService.INSTANCE.syncChatClient.drainMulticastQueue(chatId, offsetOf(chatId));
        } else {
            SyncService.INSTANCE.syncChatClient.drainSingleMessageQueue(offsetOf(ActivityLauncher.getSingleUserId()));
        }
    }

    /**
     * [84] A page of the user's own queue: chat messages sent to the user, receipts for messages
     * the user sent, and system messages. The page is stored, then committed; more pages are asked
     * for while the server has them.
     */
    public void drainMessages(long pageTop, boolean more, DataInput payload) {
        ByteReader reader = (ByteReader) payload;
        Map<Token, LinkedList<ChatMessage>> received = new LinkedHashMap<>();
        // Each entry is a nested packet with its own reader, so the fields read from one message
        // never run into the next.
        while (reader.hasRemaining()) {
            ByteReader message = (ByteReader) reader.readPacket();
            byte type = message.readByte();
            if (type == 50) {
                // DtoMsgReceipt is given the bytes with the type byte put back, because the type
                // was already read from the packet.
                DtoMsgReceipt receipt = new DtoMsgReceipt(ActivityLauncher.readBuffer(withType(type, message)));
                applyState(receipt.toDeviceId, receipt.toMessageId, receipt.state);
            } else if (type == 57) {
                applySystem(message);
            } else {
                Token from = message.readId();
                ContactId deviceId = message.readContact();
                Token to = message.readId();
                long messageId = message.readLong();
                byte meta = message.readByte();
                long serverTime = message.readLong();
                byte[] body = message.readBytes();
                byte[] quote = message.readBytes();
                String facet = message.readString();
                Token evraLioId = message.readId();
                // A message the user sent from another device belongs to the chat with its
                // recipient; anything else to the chat with its sender.
                Token chat = Token.equalsNullSafe(from, ActivityLauncher.getSingleUserId()) ? to : from;
                addReceived(received, chat, from, deviceId, messageId, type, meta, serverTime, body, quote, facet, evraLioId);
            }
        }
        // The page is stored before the offset is saved and committed, so the server only hears
        // the new offset once the messages are in the store.
        storeReceived(received);
        Token self = ActivityLauncher.getSingleUserId();
        queueOffsets.put(self, pageTop);
        SyncChatClient client = SyncService.INSTANCE.syncChatClient;
        client.commitSingleQueueOffset(pageTop);
        // The next page starts at this page's top offset.
        if (more) {
            client.drainSingleMessageQueue(pageTop);
        }
    }

    /**
     * [85] A page of a group's or channel's queue, handled like drainMessages.
     */
    public void syncMessages(Token chatId, long pageTop, boolean more, DataInput payload) {
        ByteReader reader = (ByteReader) payload;
        Map<Token, LinkedList<ChatMessage>> received = new LinkedHashMap<>();
        while (reader.hasRemaining()) {
            ByteReader message = (ByteReader) reader.readPacket();
            byte type = message.readByte();
            // Only system messages are set apart here. Unlike in drainMessages, every other type
            // is read as a chat message with no recipient id and no evraLio id.
            if (type == 57) {
                applySystem(message);
                continue;
            }
            Token from = message.readId();
            ContactId deviceId = message.readContact();
            long messageId = message.readLong();
            byte meta = message.readByte();
            long serverTime = message.readLong();
            byte[] body = message.readBytes();
            byte[] quote = message.readBytes();
            String facet = message.readString();
            // The chat is always the queue's chat, and evraLioId is passed as null so addReceived
            // takes it from the facet.
            addReceived(received, chatId, from, deviceId, messageId, type, meta, serverTime, body, quote, facet, null);
        }
        storeReceived(received);
        queueOffsets.put(chatId, pageTop);
        SyncChatClient client = SyncService.INSTANCE.syncChatClient;
        client.commitMulticastQueueOffset(chatId, pageTop);
        if (more) {
            client.drainMulticastQueue(chatId, pageTop);
        }
    }
    //endregion

    //region APPLY

    // Builds the local row of a received chat message. The facet string carries the enterprise and
    // the evraLio ids the message was sent under.
    public final void addReceived(Map<Token, LinkedList<ChatMessage>> received, Token chat, Token from, ContactId deviceId,
                                  long messageId, byte type, byte meta, long serverTime, byte[] body, byte[] quote,
                                  String facet, Token evraLioId) {
        Token enterpriseId = null;
        // With no facet the message carries no enterprise, and evraLioId stays as passed.
        if (facet != null) {
            ByteStringMap route = new ByteStringMap(facet);
            enterpriseId = ProtocolConstants.firstToken(route);
            // An id given by the caller wins over the facet's third token.
            if (evraLioId == null) {
                evraLioId = ProtocolConstants.thirdToken(route);
            }
        }
        ChatMessage message = DbMessageCentral.buildMessage(chat, from, deviceId, messageId, type, meta,
                incomingState(chat, from, type), serverTime, body, quote, enterpriseId, null, evraLioId);
        // Messages are grouped by chat, with each chat's list in arrival order, and the map keeps
        // the order in which chats first appeared.
        LinkedList<ChatMessage> list = received.get(chat);
        if (list == null) {
            list = new LinkedList<>();
            received.put(chat, list);
        }
        list.add(message);
    }

    // Stores the received messages (a message already stored is skipped), then refreshes the
    // screens and the notifications and asks for the attachments and the polls of poll messages.
    public final void storeReceived(Map<Token, LinkedList<ChatMessage>> received) {
        // An empty page stores nothing and sends no broadcasts or downloads.
        if (received.isEmpty()) {
            return;
        }
        DbMessageCentral messages = SyncService.INSTANCE.messages;
        Map<Token, LinkedList<ComparablePlayable>> rows = new LinkedHashMap<>();
        for (Map.Entry<Token, LinkedList<ChatMessage>> entry : received.entrySet()) {
            // In Java generics a LinkedList<ChatMessage> is not a LinkedList<ComparablePlayable>,
            // so each list is copied into the type that storeMessages takes.
            rows.put(entry.getKey(), new LinkedList<ComparablePlayable>(entry.getValue()));
        }
        messages.store.storeMessages(rows, new ChatEventHandler(messages));
        BroadcastSender broadcaster = SyncService.INSTANCE.loadTracker;
        for (Token chat : received.keySet()) {
            // One MessageNew refresh goes out per chat that got messages, then one recents refresh
            // for all of them.
            broadcaster.broadcastMessagesRefresh(chat, "MessageNew");
        }
        broadcaster.broadcastRecentsRefresh();
        SyncService.INSTANCE.notificationCenter.scheduleDisplay();
        // The downloads and receipts are posted to AndroidUtils.mainHandler, so they run later,
        // after this method and the store call have returned.
        AndroidUtils.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SyncCentral.downloadPolls();
                SyncCentral.downloadAttachments();
                SyncCentral.sendSingleReceipts();
            }
        });
    }

    // A message state reported by the server for a message this device sent; states only move
    // forward.
    public final void applyState(ContactId deviceId, long messageId, byte state) {
        // updateState gathers each chat it touched into changed, and each such chat gets one
        // refresh with what changed records for it.
        TimedKeySet changed = new TimedKeySet();
        SyncService.INSTANCE.messages.updateState(deviceId, messageId, state, changed);
        for (Token chat : changed.keys()) {
            SyncService.INSTANCE.loadTracker.broadcastMessageRefresh(chat, changed.get(chat));
        }
    }

    // A system message: its code and chat, then fields of its own. Code 4 names a message deleted
    // for everyone (the device that sent it and its id there), which turns into a deleted
    // placeholder; code 2 is a member's receipt for a group message the user sent (the receipt,
    // then the member), kept for the message's info. Other codes change the chat: its data is
    // fetched again so the change shows.
    public final void applySystem(ByteReader message) {
        byte code = message.readByte();
        Token chatId = message.readId();
        AppLogger.logInfo("SyncChatHandler.applySystem, code = %s, chatId = %s", code, chatId);
        // A null chat id leaves only the log line above, and the message's remaining fields are
        // not read.
        if (code == 4 && chatId != null) {
            // The device and then the message id are read here and handed to an UpdateMessageTask
            // posted through SyncService.postNormal.
            SyncService.postNormal("SyncChatHandler.removeMessage", new UpdateMessageTask(chatId, message.readContact(), message.readLong()));
        } else if (code == 2 && chatId != null) {
            DtoMsgReceipt receipt = new DtoMsgReceipt(message.readPacket());
            Token memberId = message.readId();
            applyState(receipt.toDeviceId, receipt.toMessageId, receipt.state);
            // State 7 saves a read receipt for the member; any other state saves a received
            // receipt.
            if (receipt.state == 7) {
                SyncService.INSTANCE.receiptCentral.saveReadReceipt(chatId, receipt.toMessageId, memberId, receipt.serverTime);
            } else {
                SyncService.INSTANCE.receiptCentral.saveReceivedReceipt(chatId, receipt.toMessageId, memberId, receipt.serverTime);
            }
        } else if (chatId != null) {
            // Removed first because subscribe skips ids already in the set; this forces a new
            // subscribeContact call for the chat.
            state().connectedSet.remove(chatId);
            subscribe(chatId);
        }
    }

    // The new members of the user's contact, group and facet rosters are subscribed; dropped
    // ones are unsubscribed. A group or channel the user is no longer in is flagged orphan (its
    // chat then offers delete), and unflagged when the user is back in it. An enterprise the user
    // left is dropped with its state.
    public final void applyRosterChange(byte code, PermissionSplit split) {
        // Rosters 61, 62, 66 and 67, and unknown codes, change no subscriptions.
        if (code != 63 && code != 65 && code != 106) {
            return;
        }
        for (Token id : split.added) {
            // For 65 the orphan flag is cleared before subscribing, and for removed ids it is set
            // only after the unsubscribe.
            if (code == 65) {
                SyncCentral.clearFlagged(id);
            }
            subscribe(id);
        }
        for (Token id : split.removed) {
            unsubscribeContact(id);
            if (code == 65) {
                SyncCentral.flagContact(id);
            }
        }
        if (code == 106) {
            // All removed ids go to enterpriseCentral at once, after their unsubscribes.
            SyncService.INSTANCE.enterpriseCentral.removeChats(split.removed);
        }
    }

    public final void broadcastRosterRefresh(byte code, Token chatId) {
        BroadcastSender broadcaster = SyncService.INSTANCE.loadTracker;
        switch (code) {
            case 63:
                broadcaster.broadcastSinglesRefresh();
                break;
            case 65:
                broadcaster.broadcastGroupsRefresh();
                break;
            case 66:
            case 67:
                // A chat's own roster: its info screen hears that chat's refresh.
                broadcaster.broadcastContactRefresh(chatId);
                broadcaster.broadcastGroupsRefresh();
                break;
            case 106:
                broadcaster.broadcastFacetsRefresh();
                break;
            default:
                // 61, 62 and unknown codes refresh only the contact screen for chatId.
                broadcaster.broadcastContactRefresh(chatId);
        }
    }

    public final void broadcastContact(Token contactId) {
        BroadcastSender broadcaster = SyncService.INSTANCE.loadTracker;
        broadcaster.broadcastContactRefresh(contactId);
        // A chat in the recent list also needs its recents row redrawn.
        if (SyncService.INSTANCE.recentChatCentral.containsChat(contactId)) {
            broadcaster.broadcastRecentsRefresh();
        }
    }

    // The roster kept for a code that applies to the user as a whole.
    public static RosterBase rosterFor(byte code) {
        // The per-chat codes 66 and 67, and any unknown code, give null, which each caller here
        // checks for.
        SyncService service = SyncService.INSTANCE;
        switch (code) {
            case 61:
                return service.rosterBlockedProfiles;
            case 62:
                return service.rosterBlockedPresence;
            case 63:
                return service.rosterSingleSingle;
            case 65:
                return service.rosterSingleGroup;
            case 106:
                return service.rosterSingleFacet;
            default:
                return null;
        }
    }

    // The state a received message starts in, as PollGetRequest moves a post on: a post (40) waits
    // for its poll (10, InPollPrepare); others are received, in a group or channel waiting for the
    // receipt this device sends (12, InReceived), in a single chat acknowledged by the queue commit
    // (13, InReceivedAck); the user's own messages from another device are read (14, 15).
    public static byte incomingState(Token chat, Token from, byte type) {
        boolean multicast = ProtocolConstants.isChannelToken(chat) || ProtocolConstants.isGroupToken(chat);
        // The post check comes first, so type 40 gives 10 even for the user's own message.
        // Otherwise the user's own message gives 14 in a group or channel and 15 in a single chat,
        // and one from someone else gives 12 or 13.
        if (type == 40) {
            return 10;
        }
        if (Token.equalsNullSafe(from, ActivityLauncher.getSingleUserId())) {
            return multicast ? (byte) 14 : (byte) 15;
        }
        return multicast ? (byte) 12 : (byte) 13;
    }

    public static long offsetOf(Token queue) {
        Long offset = queue == null ? null : queueOffsets.get(queue);
        // A null queue, or one never drained, gives 0, which asks the server for its committed
        // offset.
        return offset == null ? 0L : offset;
    }

    // The nested message with its type byte put back in front, for readers that expect it.
    public static byte[] withType(byte type, ByteReader rest) {
        // Consumes the rest of the reader, so 5 unread bytes become a 6-byte array with type at
        // index 0.
        byte[] body = remaining(rest);
        byte[] bytes = new byte[body.length + 1];
        bytes[0] = type;
        System.arraycopy(body, 0, bytes, 1, body.length);
        return bytes;
    }
    // The bytes the reader has not consumed yet.
    public static byte[] remaining(ByteReader reader) {
        byte[] bytes = new byte[reader.buffer.remaining()];
        // Fills the array from the buffer, leaving nothing unread.
        reader.buffer.get(bytes);
        return bytes;
    }
    //endregion

    //region SUBSCRIPTIONS

    /**
     * Follow a contact's, group's or channel's data (poll ids follow the poll instead). The server
     * sends contact data newer than the time held locally. Each id is subscribed once per
     * connection.
     */
    public static void subscribe(Token id) {
        if (id == null) {
            return;
        }
        // Poll ids never enter the contact set; they go through subscribePoll and its own set.
        if (ProtocolConstants.isPollToken(id)) {
            subscribePoll(id);
            return;
        }
        SyncChatClient client = SyncService.INSTANCE.syncChatClient;
        // The || stops before add when the client is not ready, so the id stays unrecorded and a
        // later call can still subscribe it; add returns false for an id already subscribed on
        // this connection.
        if (!client.isReady() || !state().connectedSet.add(id)) {
            return;
        }
        // The stored entry's createdAt is the time sent; an id with no stored entry sends 0.
        long updateTime = 0L;
        SyncItem item = SyncService.INSTANCE.contacts.findContact(id);
        if (item instanceof ContactEntry) {
            updateTime = ((ContactEntry) item).createdAt;
        }
        client.subscribeContact(id, updateTime);
    }

    /**
     * The chat open on screen: its data is followed like any subscription.
     */
    public static void subscribeChat(Token id) {
        subscribe(id);
    }

    /**
     * Follow a poll's results; the poll's sequence tells the server what the device already has.
     * Off the service thread it is queued there: chat screens call it holding a chat's history,
     * which the service thread takes while it holds the chat client.
     */
    public static void subscribePoll(final Token pollId) {
        // The posted task calls this method again, now on the service thread, with the same id.
        if (!TaskExecutor.isServiceThread()) {
            SyncService.postNormal("SyncChatHandler.subscribePoll", new Runnable() {
                public void run() {
                    subscribePoll(pollId);
                }
            });
            return;
        }
        SyncChatClient client = SyncService.INSTANCE.syncChatClient;
        // retrySet serves as the poll-data set; as in subscribe, a client that is not ready leaves
        // the id unrecorded.
        if (pollId == null || !client.isReady() || !state().retrySet.add(pollId)) {
            return;
        }
        PollStateView poll = SyncService.INSTANCE.dbPollCentral.lookup(pollId);
        // A poll not held locally sends sequence 0, and a negative stored sequence is also sent as
        // 0 by the Math.max in the call below.
        long sequence = poll == null ? 0L : ((PollState) poll).getSequence();
        // The last three times are those of the seen, manager and own actions; the device asks for
        // all of them.
        client.subscribePollData(pollId, Math.max(0L, sequence), 0L, 0L, 0L);
    }

    /**
     * Works like subscribePoll, but is tracked in failedSet, is sent for the poll's chat, and runs
     * on whatever thread the caller is on.
     */
    public static void subscribePollChat(Token pollId) {
        SyncChatClient client = SyncService.INSTANCE.syncChatClient;
        if (pollId == null || !client.isReady() || !state().failedSet.add(pollId)) {
            return;
        }
        PollStateView poll = SyncService.INSTANCE.dbPollCentral.lookup(pollId);
        long sequence = poll == null ? 0L : ((PollState) poll).getSequence();
        client.subscribePollChat(pollId, Math.max(0L, sequence));
    }

    /**
     * Follow the results of the polls shown in a chat.
     */
    public static void subscribePolls(Token[] pollIds) {
        // Each id goes through subscribePoll, so off the service thread each one is posted as its
        // own task.
        for (Token pollId : pollIds) {
            subscribePoll(pollId);
        }
    }

    public static void subscribeOnline(Token id) {
        SyncChatClient client = SyncService.INSTANCE.syncChatClient;
        // pendingSet marks online subscriptions; the add is reached only for a non-null id with a
        // ready client.
        if (id != null && client.isReady() && state().pendingSet.add(id)) {
            client.subscribeOnline(id);
        }
    }

    public static void unsubscribeContact(Token id) {
        // The mark is dropped before the unsubscribe is sent, and the unsubscribe goes out whether
        // or not the id was marked.
        state().connectedSet.remove(id);
        SyncService.INSTANCE.syncChatClient.unsubscribeContact(id);
    }

    public static void unsubscribeOnline(Token id) {
        state().pendingSet.remove(id);
        SyncService.INSTANCE.syncChatClient.unsubscribeOnline(id);
    }

    public static void unsubscribePollData(Token pollId) {
        state().retrySet.remove(pollId);
        SyncService.INSTANCE.syncChatClient.unsubscribePollData(pollId);
    }

    public static void unsubscribePollChat(Token pollId) {
        state().failedSet.remove(pollId);
        SyncService.INSTANCE.syncChatClient.unsubscribePollChat(pollId);
    }

    public static ProbeManager state() {
        // Reads through the client's handler, so every static here acts on the state of the
        // handler held by SyncService's client.
        return SyncService.INSTANCE.syncChatClient.handler.connectionState;
    }

    /**
     * Ask for the data of a contact that is not in the contact store.
     */
    public static void getSingleSnap(Token id) {
        SyncService.INSTANCE.syncChatClient.getSingleSnap(id);
    }

    /**
     * Ask for one of the user's rosters, from the time of the copy held here.
     */
    public static void requestSync(byte code) {
        RosterBase roster = rosterFor(code);
        // A code that rosterFor does not know sends timestamp 0, still under the user's id.
        long timestamp = roster == null ? 0L : roster.getTimestamp();
        SyncService.INSTANCE.syncChatClient.getRoster(code, ActivityLauncher.getSingleUserId(), timestamp);
    }

    /**
     * Ask for a roster that belongs to one chat (its members, its chat filter).
     */
    public static void requestChatSync(byte code, Token chatId) {
        // Only 66 has a per-chat timestamp; any other code, such as 67, asks with 0.
        long timestamp = code == 66 ? SyncService.INSTANCE.rosterGroupSingle.getTimestamp(chatId) : 0L;
        SyncService.INSTANCE.syncChatClient.getRoster(code, chatId, timestamp);
    }
    //endregion

    /**
     * Runs when the server refused the session; the screens learn why through "LoginUnauthorized".
     */
    public static class ResetTask implements Runnable {
        /**
         * volatile so that the value written before the task is posted is the one run reads on the
         * thread that executes it.
         */
        public volatile byte reason;

        @Override
        public void run() {
            SyncService.INSTANCE.loadTracker.broadcastLoginUnauthorized(this.reason);
        }
    }
}
