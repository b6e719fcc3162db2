package app.sync2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.sync.request.RpcManager;
import app.sync.request.DebugReportUploadRequest;
import app.form.field.RecordValue;
import app.form.field.StringValue;

import com.crashlytics.android.Crashlytics;
import com.lorvalix.R;
import com.weltatix.model.device.DeviceDetails;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import app.token.Token;
import app.sync.model.SyncItem;
import app.sync.model.Connectable;
import app.sync.model.Starred;
import app.sync.model.KeyHolder;
import app.sync.model.SyncConstants;
import app.media.ComparablePlayable;
import app.media.KeyedPayload;
import app.image.BitmapFrameMarker;
import app.sync.MessageRecord;
import app.ui.util.ActivityLauncher;
import app.ui.util.SelfPrefs;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.enterprise.EnterpriseFacet;
import app.contact.activity.ActionBarActivityBase;
import contact.ProtocolConstants;
import contact.ContactId;
import contact.ProtocolMarker;
import app.cache.store.DiskCaches;
import app.cache.store.DiskCacheChannelEvraLioIds;
import app.cache.store.UsageCache;
import app.storage.MediaFileStore;
import app.notify.contact.ChatContact;
import app.notify.contact.ChannelContact;
import app.notify.contact.ContactEntry;
import app.facet.db.FacetRecord;
import app.enterprise.editor.EnterpriseEditor;
import app.enterprise.editor.ChatGroup;
import app.contact.model.ContactRecord;
import app.form.field.BaseField;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.form.logic.Template;
import app.form.logic.Field2;
import app.form.content.RangePart;
import app.endpoint.Endpoints;
import app.endpoint.HostPort;
import app.binary.PacketBuilder;
import app.util.ArrayUtils;
import app.util.ByteStringMap;
import app.util.TextBuilder;
import app.util.TextUtils2;
import app.util.SortedStringSet;
import app.util.SetMap;
import app.model.ref.OverrideMap;
import app.serialization.JsonObject;
import app.util.StringUtils;
import app.localdb.storage.SetKind;
import app.chat.store.EventBuffer;
import app.chat.store.StatusTracker;
import app.chat.store.ChatMessage;
import app.poll.db.DbPollCentral;
import app.db.roster.RosterFilter;
import app.permission.PermissionState;
import app.sync.chat.SyncChatHandler;
import app.sync.chat.ReleaseTask;
import app.sync.chat.RemoveTask;
import app.sync.chat.ThrottledAddTask;
import app.tasks.CreateGroupTask;
import app.sync.request.DeviceUpdateRequest;

/**
 * Static entry points over SyncService.INSTANCE; most writes are posted to the service queue
 * rather than run on the caller's thread.
 */
public class SyncCentral {

    /**
     * True as soon as one token is actionable; an empty array gives false.
     */
    public static boolean anyActionable(Token[] tokens) {
        for (Token key : tokens) {
            if (isActionable(key))
                return true;
        }
        return false;
    }

    public static String getDisplayName(Token key, boolean brief) {
        return resolveDisplayName(key, null, true, brief);
    }

    /**
     * An active enterprise facet takes precedence; only without one are group or channel tokens
     * looked up in the poll-art snapshot cache, and anything else yields null.
     */
    public static SetMap findLocalEntry(Token key) {
        SyncService app = SyncService.INSTANCE;
        EnterpriseFacet facet = app.enterpriseCentral.getFacet();
        if (facet != null)
            return facet.getChatRole(key);
        if (ProtocolConstants.isMulticastToken(key)) {
            DiskCacheChannelEvraLioIds.EvraLioIdsSnapshot entry = DiskCacheChannelEvraLioIds.fetchEvraLioIds(key, null, false);
            return (entry != null) ? entry.labels : null;
        }
        return null;
    }

    public static Token[] getPinnedContacts() {
        SyncService app = SyncService.INSTANCE;
        return app.chatFlags.getAll(SetKind.orphanMulticasts);
    }

    public static String getSelfName() {
        SelfPrefs pref = ActivityLauncher.getFavoriteCache();
        // Falls back to the contact name of the single user id when no name is stored in the
        // preferences.
        return (pref.getName() != null) ? pref.getName() : getContactName(ActivityLauncher.getSingleUserId());
    }

    /**
     * Order of fallbacks: starred contact label, then the own display name, account user name and
     * national number, then a generic user string.
     */
    public static String getContactName(Token key) {
        SyncItem entry = getChatHandler(key);
        if (entry != null && (entry instanceof Starred))
            return AndroidUtils.formatUserLabel(((ChatContact) entry).getSince());
        if (Token.equalsNullSafe(key, ActivityLauncher.getSingleUserId())) {
            SelfPrefs pref = ActivityLauncher.getFavoriteCache();
            if (pref.getName() != null)
                return pref.getName();
            String result = AndroidUtils.getAccountUserName();
            if (!result.isEmpty())
                return result;
            return AndroidUtils.formatUserLabel(pref.getNationalNumber());
        }
        return SyncService.getResources().getString(R.string.str_syncapp_user);
    }

    /**
     * Must be called on the main thread; the work itself runs on the posted task.
     */
    public static void sendSingleReceipts() {
        AppLogger.assertMainThread();
        AppLogger.logInfo("SyncCentral.sendSingleReceipts");
        SyncService.postNormal("SyncCentral.sendSingleReceipts", new Runnable() {
            public void run() {
                SyncService app = SyncService.INSTANCE;
                String accountId = app.syncChatClient.sessionToken;
                if (AndroidUtils.isNetworkAvailable() && accountId != null) {
                    Token recipient = ActivityLauncher.getSingleUserId();
                    AtomicLong rowId = new AtomicLong();
                    StatusTracker status = app.messages.store.loadQueueBatch(accountId, recipient, rowId);
                    // Keeps fetching while the row cursor still advances
                    for (long last = 0L, id = rowId.get(); id != last;) {
                        if (status != null) {
                            PacketBuilder packet = null;
                            if (status.items != null) {
                                packet = new PacketBuilder();
                                for (ProtocolMarker it : status.items)
                                    packet.appendMessage(it);
                            }
                            // A status without items sends nothing but still advances the loop.
                            if (packet != null)
                                app.syncChatClient.sendMarker(packet);
                        }
                        status = app.messages.store.loadQueueBatch(accountId, recipient, rowId);
                        last = id;
                        id = rowId.get();
                    }
                }
            }
        });
    }

    /**
     * Only single-user tokens can be snoozed; any other kind always yields false.
     */
    public static boolean isSnoozed(Token key) {
        SyncService app = SyncService.INSTANCE;
        return ProtocolConstants.isUserToken(key) && app.rosterBlockedPresence.isPresenceBlocked(key);
    }

    public static boolean isPinned(Token key) {
        SyncService app = SyncService.INSTANCE;
        return ProtocolConstants.isUserToken(key) && app.rosterBlockedProfiles.isProfileBlocked(key);
    }

    /**
     * Without an owner the membership flag decides; with an owner the user must hold at least one
     * of the group's roles in that enterprise, and any missing link yields false.
     */
    public static boolean isPollSubscribed(Token key) {
        SyncService app = SyncService.INSTANCE;
        boolean result = false;
        if (ProtocolConstants.isMulticastToken(key)) {
            ChannelContact entry = (ChannelContact) app.contacts.findContact(key);
            if (entry != null) {
                Token node = entry.channelKey.getEnterpriseId();
                if (node == null) {
                    result = entry.isCurrentUserMember();
                } else {
                    EnterpriseFacet facet = app.enterpriseCentral.getFacetFor(node);
                    if (facet != null) {
                        EnterpriseEditor edit = facet.facet;
                        ContactRecord record = facet.enterpriseInfo;
                        if (edit != null && record != null) {
                            ChatGroup group = edit.multicastsById.get(key);
                            if (group != null) {
                                SortedStringSet restraint = group.roles;
                                result = record.getRoles().containsAny(restraint);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * && binds tighter than ||: special tokens count when flagged, type-zero tokens when starred.
     */
    public static boolean isActionable(Token key) {
        return key.isSpecial() && isFlagged(key) || key.isTypeZero() && isStarred(key);
    }

    public static boolean isFlagged(Token key) {
        SyncService app = SyncService.INSTANCE;
        return app.chatFlags.contains(SetKind.orphanMulticasts, key);
    }

    public static boolean isStarred(Token key) {
        SyncService app = SyncService.INSTANCE;
        return app.chatFlags.contains(SetKind.orphanSingles, key);
    }

    public static boolean isArchived(Token key) {
        SyncService app = SyncService.INSTANCE;
        return app.chatFlags.contains(SetKind.previewedChannels, key);
    }

    public static boolean isMuted(Token key) {
        SyncService app = SyncService.INSTANCE;
        return app.chatFlags.contains(SetKind.strangers, key);
    }

    /**
     * Runs later on the service queue; non-single tokens and blocked ones are ignored.
     */
    public static void checkStranger(Token key) {
        SyncService.postNormal("SyncCentral.makeStrangerCheck", new Runnable() {
            public void run() {
                if (ProtocolConstants.isUserToken(key)) {
                    RosterFilter theme = (RosterFilter) ActivityLauncher.getPollTheme((byte) 63);
                    if (!theme.isBlocked(key)) {
                        SyncService app = SyncService.INSTANCE;
                        app.chatFlags.add(SetKind.strangers, key);
                        app.loadTracker.broadcastContactRefresh(key);
                        app.loadTracker.broadcastSinglesRefresh();
                    }
                }
            }
        });
    }

    /**
     * Runs at once or is posted, depending on the caller's thread; the unsubscribe tasks are
     * posted last so they follow the local cleanup.
     */
    public static void removeOrphanContact(Token key) {
        SyncService.runOrPostNormal("SyncCentral.deleteOrphanMulticast", new Runnable() {
            public void run() {
                SyncService app = SyncService.INSTANCE;
                if (ProtocolConstants.isMulticastToken(key))
                    app.receiptCentral.deleteByChat(key);
                ChannelContact entry = (ChannelContact) app.contacts.findContact(key);
                Token node = (entry != null) ? entry.channelKey.getEnterpriseId() : null;
                if (node != null) {
                    // Poll art for the owner is dropped only when a snapshot for this chat exists.
                    DiskCacheChannelEvraLioIds.EvraLioIdsSnapshot enter = DiskCacheChannelEvraLioIds.fetchEvraLioIds(key, null, false);
                    if (enter != null)
                        app.evraLioCentral.removeEnterpriseForms(node);
                }
                // The contact is removed before the orphan flag is removed and change listeners
                // are notified.
                app.contacts.removeContact(key);
                app.chatFlags.remove(SetKind.orphanMulticasts, key);
                app.presenceManager.removeContact(key);
                app.muteConfigCentral.unmute(key);
                app.loadTracker.broadcastGroupsRefresh();
                SyncService.postNormal("SyncChatHandler.unsubscribeContact", new RemoveTask(key));
                SyncService.postNormal("SyncChatHandler.unsubscribeOnline", new ReleaseTask(key));
            }
        });
    }

    public static void removeMuteConfig(Token key) {
        SyncService.postNormal("SyncCentral.removeMuteConfig", new Runnable() {
            public void run() {
                SyncService app = SyncService.INSTANCE;
                app.muteConfigCentral.unmute(key);
                app.loadTracker.broadcastContactRefresh(key);
            }
        });
    }

    /**
     * Returns whether the key was present.
     */
    public static boolean clearFlagged(Token key) {
        SyncService app = SyncService.INSTANCE;
        return app.chatFlags.remove(SetKind.orphanMulticasts, key);
    }

    public static void clearArchived(Token key) {
        SyncService app = SyncService.INSTANCE;
        app.chatFlags.remove(SetKind.previewedChannels, key);
    }

    public static boolean clearMuted(Token key) {
        SyncService app = SyncService.INSTANCE;
        return app.chatFlags.remove(SetKind.strangers, key);
    }

    /**
     * A found contact is subscribed for updates; an unknown single token triggers a throttled
     * fetch and returns whatever the cache holds now, possibly null.
     */
    public static SyncItem getChatHandler(Token key) {
        SyncService app = SyncService.INSTANCE;
        SyncItem entry = app.contacts.findContact(key);
        if (entry != null)
            SyncChatHandler.subscribe(key);
        boolean parsable = ProtocolConstants.isUserToken(key);
        if (entry == null && parsable) {
            KeyHolder snap = fetchSnap(key, true);
            entry = (snap != null) ? snap.item : null;
        }
        return entry;
    }

    public static boolean matchesSession(String hash, String pollId) {
        SyncService app = SyncService.INSTANCE;
        DiskCaches cacheManager = app.cacheManager;
        return (cacheManager != null) && cacheManager.followerCaches.isBlocked(hash, pollId);
    }

    public static List<BitmapFrameMarker> getContactCards(Token key) {
        if (ProtocolConstants.isMulticastToken(key)) {
            SyncService app = SyncService.INSTANCE;
            EnterpriseFacet facet = app.enterpriseCentral.getFacet();
            ChannelContact entry = (ChannelContact) app.contacts.findContact(key);
            Token node = (entry != null) ? entry.channelKey.getEnterpriseId() : null;
            // With an active facet, names come from the facet when it owns the chat or the key
            // does not match the sync constants.
            if (facet != null && Token.equalsNullSafe(facet.chat, node)
                    || facet != null && !SyncConstants.matchesKey(key))
                return facet.getMemberNames(key);
            DiskCacheChannelEvraLioIds.EvraLioIdsSnapshot enter = DiskCacheChannelEvraLioIds.fetchEvraLioIds(key, null, false);
            if (enter != null) {
                return ActivityLauncher.resolvePollArticles(key, node, enter.evraLioTimes);
            }
        }
        return Collections.emptyList();
    }

    public static String getDisplayLabel(Token key) {
        return resolveName(key, null);
    }

    /**
     * Non-group chats are always deletable; a group is deletable when known and unowned, or when
     * the user is subscribed through roles.
     */
    public static boolean canDeleteChat(Token key) {
        SyncService app = SyncService.INSTANCE;
        boolean result = true;
        if (ProtocolConstants.isGroupToken(key)) {
            ChannelContact entry = (ChannelContact) app.contacts.findContact(key);
            // An unknown group (null entry) yields false unless isPollSubscribed says otherwise.
            result = !(entry == null || entry.channelKey.getEnterpriseId() != null) || isPollSubscribed(key);
        }
        return result;
    }

    /**
     * Main thread only; the posted task drains event buffers until nextEvents returns null.
     */
    public static void sendUnsentMessages() {
        AppLogger.assertMainThread();
        AppLogger.logInfo("SyncCentral.sendUnsentMessages");
        SyncService.postNormal("SyncCentral.sendUnsentMessages", new Runnable() {
            public void run() {
                SyncService app = SyncService.INSTANCE;
                String accountId = app.syncChatClient.sessionToken;
                if (AndroidUtils.isNetworkAvailable() && accountId != null) {
                    ContactId device = ActivityLauncher.getDeviceId();
                    AtomicLong rowId = new AtomicLong();
                    for (EventBuffer item = app.messages.store.loadBatch(accountId, device, rowId);
                         item != null; item = app.messages.store.loadBatch(accountId, device, rowId)) {
                        if (item.items != null) {
                            for (ProtocolMarker marker : item.items)
                                app.syncChatClient.sendEncodedMessage(marker);
                        }
                        Map<EventBuffer.BufferKey, EventBuffer.PendingJids> entries = item.entries;
                        if (entries != null) {
                            MediaFileStore store = app.attachmentCache;
                            for (Map.Entry<EventBuffer.BufferKey, EventBuffer.PendingJids> entry : entries.entrySet()) {
                                EventBuffer.BufferKey bufferKey = entry.getKey();
                                EventBuffer.PendingJids pendingJids = entry.getValue();
                                store.enqueueArt(pendingJids, bufferKey.name, bufferKey.type);
                            }
                        }
                    }
                }
            }
        });
    }

    public static String resolveName(Token key, AtomicBoolean recover) {
        return resolveDisplayName(key, recover, true, false);
    }

    public static void flagContact(Token key) {
        SyncService app = SyncService.INSTANCE;
        app.chatFlags.add(SetKind.orphanMulticasts, key);
        app.loadTracker.broadcastContactRefresh(key);
        app.loadTracker.broadcastGroupsRefresh();
        if (app.recentChatCentral.containsChat(key))
            app.loadTracker.broadcastRecentsRefresh();
    }

    /**
     * Sends an update only when the stored details differ from the current ones; any failure is
     * logged and swallowed.
     */
    public static void ensureDeviceDetails() {
        Token single = ActivityLauncher.getSingleUserId();
        if (single != null) {
            try {
                Token user = ActivityLauncher.getSingleUserId();
                ContactId device = ActivityLauncher.getDeviceId();
                Byte type = 1;
                Integer os = 526;
                StringBuilder build = new StringBuilder();
                ActivityLauncher.appendDeviceInfo(build, ", ");
                String platform = build.toString();
                String packageName = new PermissionState().pendingPermissions.toText();
                DeviceDetails entry = new DeviceDetails(user, device, type, os, "2019.11.13", platform, packageName);
                String text = ActivityLauncher.getPollStore().getString2("Details");
                JsonObject topNode = (text != null) ? new JsonObject(text) : null;
                // Missing stored details compare as unequal, so the first run always sends.
                DeviceDetails previous = (topNode != null) ? DeviceDetails.create(topNode) : null;
                if (!entry.equals(previous)) {
                    long requestId = RpcManager.allocateId();
                    String details = entry.toJson();
                    new DeviceUpdateRequest(requestId, details).send();
                }
            } catch (Exception ex) {
                ActivityLauncher.jsonLogger.logError(ex, "ensureDeviceDetails");
            }
        }
    }

    /**
     * Main thread only; returns at once when not connected.
     */
    public static void downloadPolls() {
        AppLogger.assertMainThread();
        AppLogger.logInfo("SyncCentral.downloadPolls");
        SyncService app = SyncService.INSTANCE;
        if (!app.syncChatClient.isConnected())
            return;
        Runnable command = new Runnable() {
            public void run() {
                SyncService app = SyncService.INSTANCE;
                Map<Token, LinkedList<ComparablePlayable>> entries = app.messages.store.loadPendingMessages();
                for (Map.Entry<Token, LinkedList<ComparablePlayable>> entry : entries.entrySet()) {
                    Token key = entry.getKey();
                    for (ComparablePlayable item : entry.getValue()) {
                        ChatMessage row = (ChatMessage) item;
                        // Only rows of type 10 are queued here.
                        if (row.type == 10) {
                            Token jid = row.jid;
                            boolean reusable = jid.isSpecial() || jid.isTypeFourOrFive();
                            // Special or type four/five chats always use the sender; others use
                            // the chat jid for media rows.
                            Token userToken = (!reusable) ? (row.isMediaType() ? row.jid : row.senderJid) : row.senderJid;
                            boolean isOwner = ActivityLauncher.getSingleUserId().equals(userToken);
                            KeyedPayload keyedMedia = row.payload.getPayload();
                            MessageRecord metric = new MessageRecord(key, row.rowId, keyedMedia.getKey(),
                                    row.timestamp, isOwner, row.targetJid);
                            ActivityLauncher.enqueueAction(RpcManager.allocateId(), metric);
                        }
                    }
                }
                UsageCache cache = app.cacheManager.usageCache;
                for (MessageRecord it: cache.entries) {
                    ActivityLauncher.enqueueAction(RpcManager.allocateId(), it);
                }
                Map<Token, Long> need = cache.timestamps;
                if (need != null) {
                    Token[] stale = new Token[0];
                    Iterator<Token> iter = need.keySet().iterator();
                    while (iter.hasNext()) {
                        Token key = iter.next();
                        Long curr = need.get(key);
                        PollStateView pointer = app.dbPollCentral.fetch(key);
                        // Keys with no poll, no timestamp, or a snapshot already up to date are
                        // dropped from the map and later from the cache.
                        if (pointer == null || curr == null || ((PollState) pointer).getSnapshotTotal() >= curr) {
                            iter.remove();
                            stale = ArrayUtils.appendObject(stale, key);
                            continue;
                        }
                        SyncChatHandler.subscribe(key);
                    }
                    if (stale.length > 0)
                        cache.removeKeys(stale);
                }
                // Repeats after 5000 ms while any downloads were pending.
                if (!entries.isEmpty())
                    SyncService.postDelayed("SyncCentral.loopDownloadPolls", new DelegateTask(), 5000L);
            }
        };
        TaskExecutor.execute("SyncCentral.downloadPolls", command, TaskExecutor.Priority.NORMAL);
    }

    public static void sendDebugReport() {
        Connectable callback = new Connectable() {
            public boolean isConnected() { return false; }
            public void addListener(TextBuilder builder) {
                // The report is uploaded in chunks of at most 4,000,000 characters, each with its
                // own request id; e.g. 9,000,000 characters give three requests.
                for (String content : TextUtils2.splitByLength(builder.build(), 4000000)) {
                    long requestId = RpcManager.allocateId();
                    new DebugReportUploadRequest(requestId, content).send();
                }
            }
        };
        SyncService.postNormal("SyncCentral.getDebugReport", new DebugReportTask(callback));
    }

    /**
     * Poll tokens use the template title; the own id gives the self name or "you"; other tokens go
     * through contacts. recover is set when a starred contact has no label.
     */
    public static String resolveDisplayName(Token key, final AtomicBoolean recover, final boolean embedded, boolean brief) {
        if (ProtocolConstants.isPollToken(key)) {
            SyncService app = SyncService.INSTANCE;
            PollStateView wrapper = app.dbPollCentral.lookup(key);
            Resources res = SyncService.getResources();
            if (wrapper == null)
                return null;
            PollState pool = (PollState) wrapper;
            Template pattern = (Template) pool.getRecord();
            String result = pattern.getSchema().text;
            if (embedded)
                result = OverrideMap.lookup(result);
            // Appends "from <parent>" only when the title is null or empty.
            if (TextUtils2.isNullOrEmpty(result)) {
                String parent = getDisplayLabel(pool.parentPollId);
                if (!TextUtils2.isNullOrEmpty(parent))
                    result += " " + res.getString(R.string.arg_post_from, parent);
            }
            return result;
        }
        if (Token.equalsNullSafe(key, ActivityLauncher.getSingleUserId())) {
            return (brief) ? getSelfName() : SyncService.getResources().getString(R.string.str_you);
        } else {
            SyncService app = SyncService.INSTANCE;
            boolean parsable = ProtocolConstants.isUserToken(key);
            SyncItem entry = app.contacts.findContact(key);
            if (entry == null && parsable) {
                KeyHolder snap = fetchSnap(key, true);
                entry = (snap != null) ? snap.item : null;
            }
            if (entry != null) {
                if (parsable) {
                    if (entry instanceof Starred) {
                        ChatContact friend = (ChatContact) entry;
                        String label = app.phoneContacts.labelFor(friend.stats);
                        if (label == null || label.isEmpty())
                            label = friend.getName();
                        if (label != null)
                            return label;
                        if (recover != null)
                            recover.set(true);
                        return friend.displayName();
                    }
                    Crashlytics.log("Request SyncId: " + key + " , Resp SyncId: " + ((ContactEntry) entry).contactId);
                    Crashlytics.log("Resp SyncId: " + entry.toString());
                    return entry.getName();
                } else {
                    Token owner = app.enterpriseCentral.getFacetChat();
                    boolean parsed = key.isTypeNine();
                    if (!parsed || Token.equalsNullSafe(key, owner)) {
                        if (embedded)
                            return OverrideMap.lookup(entry.getName());
                    }
                    return entry.getName();
                }
            }
            return null;
        }
    }

    public static void showClearChatDialog(final ActionBarActivityBase activity, final Token chat) {
        final String[] names = activity.getResources().getStringArray(R.array.str_arr_clear_chat_options);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setCancelable(true);
        String title = activity.getString(R.string.str_clear_chat);
        dialog.setTitle(title);
        final Spinner spinner = new Spinner(activity);
        int size = (int) activity.getResources().getDimension(R.dimen.default_gap);
        spinner.setPadding(size, size, size, size);
        ArrayAdapter<String> adapt = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, names);
        adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapt);
        dialog.setView(spinner);
        dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final Calendar calendar;
                int index = spinner.getSelectedItemPosition();
                calendar = Calendar.getInstance();
                Long startTime = null;
                // Index 0 clears everything (null start); 1–6 go back 1, 2, 3, 6, 9 months or a
                // year; other indexes use now.
                switch (index) {
                    case 0:
                        startTime = null;
                        break;
                    case 1:
                        calendar.add(Calendar.MONTH, -1);
                        startTime = calendar.getTime().getTime();
                        break;
                    case 2:
                        calendar.add(Calendar.MONTH, -2);
                        startTime = calendar.getTime().getTime();
                        break;
                    case 3:
                        calendar.add(Calendar.MONTH, -3);
                        startTime = calendar.getTime().getTime();
                        break;
                    case 4:
                        calendar.add(Calendar.MONTH, -6);
                        startTime = calendar.getTime().getTime();
                        break;
                    case 5:
                        calendar.add(Calendar.MONTH, -9);
                        startTime = calendar.getTime().getTime();
                        break;
                    case 6:
                        calendar.add(Calendar.YEAR, -1);
                        startTime = calendar.getTime().getTime();
                        break;
                    default:
                        startTime = calendar.getTime().getTime();
                }
                SyncService.runOrPostNormal("SyncCentral.clearChat", new ClearHistoryTask(chat, startTime));
                dialog.dismiss();
                AndroidUtils.showToast(R.string.str_chat_cleared);
            }
        });
        dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * Facet chats owned by the user, or unknown ones, return without showing a dialog.
     */
    public static void showExitOrDeleteDialog(final ActionBarActivityBase activity,
            final boolean leave, final Token chat) {
        int message;
        if (ProtocolConstants.isFacetToken(chat)) {
            message = R.string.str_exit_facet_confirmation;
            FacetRecord facet = (FacetRecord) getChatHandler(chat);
            if (facet == null || facet.isOwnedByMe()) {
                return;
            }
        } else if (leave) {
            message = ProtocolConstants.hasTypeThree(chat) ?
                    R.string.str_exit_exchange_confirmation
                    : chat.isTypeTwoOrThree() ?
                    R.string.str_exit_channel_confirmation : R.string.str_exit_group_confirmation;
        } else {
            message = (ProtocolConstants.hasTypeThree(chat)) ?
                    R.string.str_delete_exchange_confirmation
                    : chat.isTypeTwoOrThree() ?
                    R.string.str_delete_channel_confirmation : R.string.str_delete_group_confirmation;
        }
        ActivityLauncher.showStringDialog(activity, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                long id = activity.getActivityId();
                SyncService.postNormal("SyncCentral.exitOrDeleteChannelGroup",
                        new DeleteChatNotifyTask(leave, chat, id, true));
            }
        });
    }

    public static void deleteMessages(final Token chat, final long[] messages) {
        SyncService.postNormal("SyncCentral.deleteMessages", new Runnable() {
            public void run() {
                SyncService app = SyncService.INSTANCE;
                app.messages.removeMessagesAndNotify(chat, messages, true);
                app.loadTracker.broadcastMessagesRefresh(chat, null);
            }
        });
    }

    public static void deleteMessageEverywhere(final long rowId, final Token chat, final long[] msgIds) {
        SyncService.postNormal("SyncCentral.deleteMessageEverywhere",
                new DeleteEverywhereTask(msgIds, chat, rowId));
    }

    public static void downloadAttachments() {
        AppLogger.assertMainThread();
        AppLogger.logInfo("SyncCentral.downloadAttachments");
        SyncService.postNormal("SyncCentral.downloadAttachments", new Runnable() {
            public void run() {
                SyncService app = SyncService.INSTANCE;
                MediaFileStore store = app.attachmentCache;
                Map<Token, LinkedList<ComparablePlayable>> entries = app.messages.store.loadInteractiveMessages();
                for (Map.Entry<Token, LinkedList<ComparablePlayable>> entry : entries.entrySet()) {
                    Token key = entry.getKey();
                    boolean reusable = key.isTypeFourOrFive()
                            && DbPollCentral.isReusable(key);
                    for (ComparablePlayable item : entry.getValue()) {
                        ChatMessage row = (ChatMessage) item;
                        // Rows of group 40 may become reusable through their content key.
                        if (!reusable && 40 == row.group)
                            reusable = DbPollCentral.isReusable(Token.parseTokenOrNull(row.contentKey));
                        if (AndroidUtils.canUseNetworkFor(row.group, reusable)) {
                            KeyedPayload keyedMedia = row.payload.getPayload();
                            store.enqueueDownload(key, row.rowId, keyedMedia, row.group, false, row.isMediaType());
                        }
                    }
                }
                // A full batch may mean more attachments are pending
                if (entries.size() >= 100) {
                    Runnable command = new Runnable() {
                        public void run() {
                            downloadAttachments();
                        }
                    };
                    AndroidUtils.mainHandler.postDelayed(command, 300L);
                }
            }
        });
    }

    public static void sendDebugReportTo(final Connectable connectable) {
        SyncService.postNormal("SyncCentral.getDebugReport", new DebugReportTask(connectable));
    }

    /**
     * With lookup set a throttled fetch is posted; the returned value is the current cache entry,
     * null without a cache manager or entry.
     */
    public static KeyHolder fetchSnap(Token key, boolean lookup) {
        if (lookup) {
            SyncService.postNormal("SyncChatHandler.getSingleSnap", new ThrottledAddTask(key));
        }
        KeyHolder snap = null;
        SyncService app = SyncService.INSTANCE;
        DiskCaches manager = app.cacheManager;
        if (manager != null)
            snap = manager.channelPollCaches.getSnapContact(key.toString());
        return snap;  // could return null
    }

    /**
     * After a reconnect: calls sent under the previous session get their no-internet end now
     * instead of at the next tick.
     */
    public static void clearPending() {
        SyncService.INSTANCE.rpcManager.processPending();
    }

    /**
     * After a reconnect: messages and receipts written while offline are sent.
     */
    public static void flushOutbox() {
        AndroidUtils.mainHandler.post(new Runnable() {
            public void run() {
                sendUnsentMessages();
                sendSingleReceipts();
            }
        });
    }

    /**
     * Follows the data of every contact in the user's contact roster.
     */
    public static void syncContacts() {
        for (Token key : ((RosterFilter) ActivityLauncher.getSet((byte) 63)).getUsers()) {
            SyncChatHandler.subscribe(key);
        }
    }

    /**
     * Follows the data of every group and channel in the user's group roster.
     */
    public static void syncGroups() {
        for (Token key : ((RosterFilter) ActivityLauncher.getSet((byte) 65)).getUsers()) {
            SyncChatHandler.subscribe(key);
        }
    }

    /**
     * Once a session is up: the server gets this device's details when they changed.
     */
    public static void defaultPreferencesCheck() {
        ensureDeviceDetails();
    }

    /**
     * Airplane mode disconnects; otherwise it connects only when a single user id is set.
     */
    public static void connectNetwork(final long delay) {
        AppLogger.assertMainThread();
        AppLogger.logInfo("SyncCentral.connectNetwork, delay = %s", delay);
        SyncService.postDelayed("SyncCentral.connectNetwork", new Runnable() {
            public void run() {
                SyncService app = SyncService.INSTANCE;
                if (AndroidUtils.isAirplaneModeOn())
                    app.syncChatClient.disconnect();
                else if (ActivityLauncher.getSingleUserId() != null) {
                    HostPort endpoint = Endpoints.getChatEndpoint().endpoint;
                    app.syncChatClient.connect(endpoint, ActivityLauncher.getPrefStore().getEncryptionKey());
                }
            }
        }, delay);
    }

    public static void createChatFromIntent(Intent pending, final boolean group) {
        final String name = pending.getStringExtra("Name");
        final String config = pending.getStringExtra("Status");
        final String salt = pending.getStringExtra("Facet");
        String image = pending.getStringExtra("Image");
        final File photo = (image == null) ? null : new File(image);
        final String eventId = pending.getStringExtra("Config");
        final Token[] admins = group ? ActivityLauncher.parseIds(pending.getStringArrayExtra("Admins"))
                : ActivityLauncher.parseIds(pending.getStringArrayExtra("Singles"));
        final boolean debug = pending.getBooleanExtra("IsExchange", false);
        CreateGroupTask req = new CreateGroupTask(name, config, salt, photo, admins, group, eventId, debug);
        SyncService app = SyncService.INSTANCE;
        app.downloadQueue.enqueue(req);
    }

    /**
     * Only type 70 polls with a result, a snapshot and the image option yield an array; otherwise
     * null.
     */
    public static RangePart[] collectPostImages(PollStateView wrapper) {
        PollState img = (PollState) wrapper;
        if (img.getPollType() == 70 && img.hasResult() && img.getSnapshot() != null) {
            Template pattern = (Template) img.getRecord();

            if (ArrayUtils.containsSortedElement(pattern.getCatalog().setSettings.items, "Show images in post", true)) {
                RangePart[] out = new RangePart[0];
                Token creator = img.getCreatorId();
                Field2[] items = pattern.group.getChildren();
                for (int i = 0; i < items.length; i++) {
                    RecordValue record = img.getChoice(i);
                    if (record != null) {
                        Set<BaseField> imgList = record.def.getGroup("13");
                        if (imgList != null)
                            out = collectImages(creator, out, record, imgList);
                        Set<BaseField> shotList = record.def.getGroup("camera");
                        if (shotList != null)
                            out = collectImages(creator, out, record, shotList);
                    }
                }
                return out;
            }
        }
        return null;
    }

    /**
     * Parses offset, segment and size, with 0 for empty values; a non-numeric value throws
     * NumberFormatException.
     */
    public static RangePart[] collectImages(Token creator, RangePart[] list, RecordValue record, Set<BaseField> fields) {
        for (BaseField field : fields) {
            StringValue text = (StringValue) record.getValue(field.getLabel());
            if (text != null) {
                ByteStringMap details = new ByteStringMap(text.value);
                String name = details.getValueFor((byte) 1);
                String piece = details.getValueFor((byte) 2);
                String pieces = details.getValueFor((byte) 3);
                String sizes = details.getValueFor((byte) 4);
                long offset = TextUtils2.isNullOrEmpty(piece) ? 0L : Long.parseLong(piece);
                int segment = TextUtils2.isNullOrEmpty(pieces) ? 0 : Integer.parseInt(pieces);
                int size = TextUtils2.isNullOrEmpty(sizes) ? 0 : Integer.parseInt(sizes);
                SyncService app = SyncService.INSTANCE;
                MediaFileStore store = app.attachmentCache;
                // Only images already present on disk are listed
                if (store.fetchFile(creator, name).exists()) {
                    RangePart file = new RangePart(name, offset, size, segment);
                    list = ArrayUtils.insertElement(list, list.length, file);
                }
            }
        }
        return list;
    }

}
