/*
 * Keeps a single message notification, id 1, in step with the unread chat messages.
 * scheduleDisplay collapses bursts of requests into delayed runs of displayNotifications, which
 * calls loadMessages to take unread messages from the badge store, drop those whose chat is not
 * cached, and filter by mute settings, and then posts, leaves or cancels the notification. The row
 * ids of each posted notification go into notifiedIds and into a stored record, which onLoad reads
 * back and onReset clears, so a message that has already alerted does not count as new after a
 * restart.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.SpannableStringBuilder;

import app.ui.AndroidUtils;
import app.sync.model.SyncItem;
import app.sync.model.ExpiringKey;
import app.media.ComparablePlayable;
import app.sync2.Module;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.image.loader.BitmapLoader;
import app.notify.badge.DbBadgeCentral;
import app.chat.store.ChatMessage;
import app.localdb.storage.LocalDbHelper;
import app.localdb.storage.SetKind;
import app.ui.util.ActivityLauncher;
import app.ui.util.PreferenceStore;
import contact.DataInput;
import contact.ProtocolConstants;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.token.Token;
import app.util.TextBuilder;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.service.receivers.NotificationDeleteReceiver;
import com.lorvalix.view.chat.ChatActivity;
import com.lorvalix.view.login.LauncherActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class NotificationCenter extends Module {

    /**
     * True while no display run is scheduled or running; scheduleDisplay reads and clears it under
     * the object's lock.
     */
    public volatile boolean idle;
    /**
     * Records a request that arrived during a run, so that exactly one follow-up run is scheduled
     * when the run ends.
     */
    public volatile boolean pendingRefresh;
    /**
     * Row ids of the last posted notification; each batch receives this same set object as
     * seenIds, so clearing it after posting also changes that batch's view.
     */
    public Set<Long> notifiedIds;

    public NotificationCenter() {
        notifiedIds = new HashSet<Long>();
        idle = true;
        pendingRefresh = false;
    }

    @Override
    public String getName() {
        return "NotificationCentral";
    }

    /**
     * Writes a table of the messages loadMessages returns right now, before mute filtering, for
     * diagnostics.
     */
    public void dumpState(TextBuilder stateBuilder) {
        SyncService.updateUiThreadFlag();

        // Dump chat
        stateBuilder.appendEscaped("NotificationCentral");
        final NotificationBatch notifyBatch = loadMessages();
        stateBuilder.builder.append("Message list ==> \n\n");
        List<List<Object>> messageRows = new LinkedList<List<Object>>();
        // The raw cast relies on every badge item being a ChatMessage.
        for (ChatMessage chatItem : (List<ChatMessage>) (List) notifyBatch.messages) {
            messageRows.add(chatItem.toRow(""));
        }
        String chatInfo = TextUtils2.buildTable(messageRows, ChatMessage.headerColumns(""));
        stateBuilder.builder.append(chatInfo);
    }

    /**
     * Reload already notified chat messages on initialization
     */
    @Override
    public void onLoad() {
        // Find and parse row ids that were notified
        LocalDbHelper.Record labelRecord = SyncService.INSTANCE.localDbCentral.db
                .findRecord(SetKind.notifiedMessages, "Set");
        // The payload is a run of longs written by displayNotifications, read until it runs out;
        // ids are added to any already in the set, not replacing them.
        if (labelRecord != null && labelRecord.payload != null) {
            Set<Long> target = notifiedIds;
            DataInput msgReader = ActivityLauncher.readBuffer(labelRecord.payload);
            for (ByteReader reader = (ByteReader) msgReader; reader.hasRemaining(); ) {
                target.add(reader.readLong());
            }
        }
    }

    /**
     * Clear already notified chat messages on reset
     */
    @Override
    public void onReset() {
        notifiedIds.clear();
    }

    /**
     * Three calls within the 300 ms delay post one run; the second and third only set
     * pendingRefresh, and that run's finally block schedules one more, so a burst yields at most
     * two runs.
     */
    public synchronized void scheduleDisplay() {
        if (idle) {
            pendingRefresh = false;
            idle = false;
            SyncService.postDelayed("NotificationCentral.displayNotifications",
                new Runnable() { @Override public void run() {
                    try {
                        NotificationCenter.displayNotifications(NotificationCenter.this);
                    } finally {
                        idle = true;
                        if (pendingRefresh) {
                            // Re-entering the synchronized method sees idle true, so it clears
                            // pendingRefresh and posts the follow-up run.
                            scheduleDisplay();
                        }
                    }
                }}, 300);
        } else {
            pendingRefresh = true;
        }
    }

    /**
     * Builds a batch from every badge item except those whose chat cannot be resolved from the
     * caches; for such items it asks recentChatCentral to refresh the chat so a later pass can
     * show them.
     */
    public final NotificationBatch loadMessages() {
        // Refresh unread values
        DbBadgeCentral badgeCentral = SyncService.INSTANCE.dbBadgeCentral;
        // A pending badge reload is applied first so the unread total matches the list fetched
        // below.
        badgeCentral.fireReloadIfPending();
        int totalCount = badgeCentral.getUnreadTotal();

        // Collect chat messages that are dropped from the notification
        boolean expiredMessage = false;
        List<ComparablePlayable> chatList = null;
        // Collects items to strip from the result after the loop; expiredMessage records that an
        // item triggered a refresh.
        List<ComparablePlayable> expired = new ArrayList<ComparablePlayable>();
        while  (chatList == null || (chatList.isEmpty() && expiredMessage)) {
            // Get all notifications and loop through
            chatList = SyncService.INSTANCE.dbBadgeCentral.getAll();
            for (ComparablePlayable chatItem : chatList) {
                // Determine if chat item is relevant
                ChatMessage messageItem = (ChatMessage) chatItem;
                Token ownerJid = messageItem.jid;
                // Items of type four or five need a cached state view; if it is missing the chat
                // is refreshed but the item stays in the list.
                if (ownerJid.isTypeFourOrFive()) {
                    PollStateView stateView = SyncService.INSTANCE.dbPollCentral.lookup(ownerJid);
                    if (stateView == null) {
                        // Not cached, refresh the chat
                        SyncService.INSTANCE.recentChatCentral.refreshChatEntry(ownerJid);
                    } else {
                        // Drop channel messages that are not hidden
                        if (ProtocolConstants.isChannelToken(ownerJid)) {
                            // A channel token must also be in lruStorage, otherwise the message is
                            // dropped even though its state view is cached.
                            if(!SyncService.INSTANCE.lruStorage.contains(ownerJid)) {
                                expired.add(chatItem);
                            }
                        }

                        // Determine if poll or voter is relevant
                        Token parentJid = ((PollState) stateView).pollId;
                        // When the state names a parent that is not cached, the parent is
                        // refreshed; otherwise the item is done with no refresh recorded.
                        if (parentJid != null && SyncService.INSTANCE
                                .dbPollCentral.lookup(parentJid) == null) {
                            // Parent not cached, refresh it
                            SyncService.INSTANCE.recentChatCentral.refreshChatEntry(parentJid);
                        } else {
                            continue;
                        }
                    }
                } else {
                    // Any other type
                    SyncItem chatHandler = SyncCentral.getChatHandler(ownerJid);
                    if (chatHandler != null) {
                        continue;
                    }
                    expired.add(chatItem);
                    if (SyncCentral.isActionable(ownerJid)
                            && !Token.equalsNullSafe(ownerJid, ProtocolConstants.SYSTEM_ID)) {
                        // Refresh since chat handler is not in cache
                        SyncService.INSTANCE.recentChatCentral.refreshChatEntry(ownerJid);
                    } else {
                        continue;
                    }
                }
                expiredMessage = true;
            }
        }
        // Strips the dropped items from the fetched list itself, which becomes the batch's message
        // list.
        chatList.removeAll(expired);

        // Create batch
        return new NotificationBatch(totalCount, notifiedIds, chatList);
    }

    /**
     * Static, taking the center as an argument. Loads a batch, marks which rows are new, filters
     * by mute state, then chooses whether to rebuild and post notification 1, leave it as it is,
     * or cancel it, and finally stores the posted row ids.
     */
    public static void displayNotifications(NotificationCenter thisWeak) {
        // Load the current batch
        NotificationBatch self = thisWeak.loadMessages();

        // Obtain context and notification manager
        SyncService.updateUiThreadFlag();
        Context context = SyncService.INSTANCE.context;
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Find messages that were not notified before
        Set<Long> newRowIds = new HashSet<Long>();
        // A row counts as new when it was not part of the last posted notification.
        for (ComparablePlayable chatItem : self.messages) {
            ChatMessage messageItem = (ChatMessage) chatItem;
            if (!self.seenIds.contains(messageItem.rowId)) {
                newRowIds.add(messageItem.rowId);
            }
        }

        // Filter notifications by their key state
        List<ComparablePlayable> newChatList = new ArrayList<ComparablePlayable>();
        for (ComparablePlayable chatItem : self.messages) {
            boolean newMessage = newRowIds.contains(((ChatMessage) chatItem).rowId);
            // No mute config, or an expired one, keeps the message and sets alerting if it is new.
            // An enabled config keeps it but only sets hasAlert. Any other config drops the
            // message, so a chat with an active, disabled key shows nothing.
            ExpiringKey expiringKey = SyncService.INSTANCE.muteConfigCentral
                    .getConfig(((ChatMessage) chatItem).jid);
            if (expiringKey == null) {
                if (newMessage) {
                    self.alerting = true;
                }
                self.hasAlert = true;
            } else if (expiringKey.isExpired()) {
                if (newMessage) {
                    self.alerting = true;
                }
                self.hasAlert = true;
            } else if (expiringKey.enabled) {
                self.hasAlert = true;
            } else {
                continue;
            }
            newChatList.add(chatItem);
        }
        self.messages = newChatList;

        // Whether fewer messages remain than were notified, and whether all were notified before
        boolean oldNotification = self.seenIds.size() > self.messages.size();
        boolean fullyNotified = true;
        for (ComparablePlayable chatItem : self.messages) {
            if (!self.seenIds.contains(((ChatMessage) chatItem).rowId)) {
                fullyNotified = false;
                break;
            }
        }

        // Messages to remember once a notification was posted
        List<ComparablePlayable> notifiedList = null;
        // An empty list cancels notification 1. A non-empty list that only repeats posted rows,
        // with none new, leaves the current notification and the stored ids as they are.
        if (self.messages.size() > 0 && (!oldNotification || !fullyNotified)) {
            // Create new notification if any message exists and (not old or not fully notified)
            if (self.hasAlert && !fullyNotified) {
                // Create notification builder
                self.builder = new NotificationCompat.Builder(context, null);

                // Time/count counters
                Map<Token, Integer> topCount = new HashMap<Token, Integer>();
                self.latestChat = null;
                self.topChat = null;
                // Stored top row id from the preferences; only messages with a larger rowId count
                // toward lastChat, newCount and latestChat.
                long newMessageRowId = ActivityLauncher.getPrefStore().getNotifTopRowId();

                // Increment counters while find last message
                boolean validFirstChat = true;
                boolean validLastChat = true;
                for (ComparablePlayable chatItem : self.messages) {
                    if (validFirstChat) {
                        Token ownerJid = ((ChatMessage) chatItem).jid;
                        if (self.firstChat == null) {
                            self.firstChat = ownerJid;
                        } else if (!Token.equalsNullSafe(self.firstChat, ownerJid)) {
                            self.firstChat = null;
                            validFirstChat = false;
                        }
                    }
                    if (validLastChat) {
                        if (((ChatMessage) chatItem).rowId > newMessageRowId) {
                            self.newCount++;
                            Token ownerJid = (((ChatMessage) chatItem).jid);
                            if (self.lastChat == null) {
                                self.lastChat = ownerJid;
                            } else if (!Token.equalsNullSafe(self.lastChat, ownerJid)) {
                                self.lastChat = null;
                                self.newCount = 0;
                                validLastChat = false;
                            }
                        }
                    }
                    // Counts messages per target token to find the chat that receives the click
                    // when several chats are mixed.
                    Token targetJid = (((ChatMessage) chatItem).targetJid);
                    Integer itemCount = topCount.get(targetJid);
                    topCount.put(targetJid,  itemCount == null ? 1 : 1 + itemCount);
                }

                // Find top chat
                for (Map.Entry<Token, Integer> entry : topCount.entrySet()) {
                    if (self.topChat == null) {
                        self.topChat = entry.getKey();
                    } else {
                        Integer itemCount = topCount.get(self.topChat);
                        if (entry.getValue() > itemCount) {
                            self.topChat = entry.getKey();
                        }
                    }
                }

                // Find latest message
                if (!self.messages.isEmpty() && ((ChatMessage)
                        self.messages.get(0)).rowId > newMessageRowId) {
                    self.latestChat = ((ChatMessage) self.messages.get(0)).jid;
                }

                // Try to load avatar from file
                Bitmap largeIconBitmap = null;
                // Only a single user chat can show an avatar; it is decoded from the cached
                // thumbnail file. A missing handler, a missing file or a failed decode falls back
                // to the launcher icon.
                if (ProtocolConstants.isUserToken(self.firstChat)) {
                    // First chat account item is able to load avatar
                    SyncItem chatHandler = SyncCentral.getChatHandler(self.firstChat);
                    if (chatHandler != null) {
                        // Locate avatar file if it exists
                        File attachmentFile = SyncService.INSTANCE.attachmentCache
                                .thumbnailFile(chatHandler, false);
                        if (attachmentFile != null && attachmentFile.exists()) {
                            largeIconBitmap = BitmapFactory.decodeFile(attachmentFile.getPath());
                        }
                    }
                    if (largeIconBitmap != null) {
                        self.builder.setLargeIcon(largeIconBitmap);
                    }

                    // Avatar not found since bitmap still null
                    if (largeIconBitmap == null) {
                        // Set default application icon
                        largeIconBitmap = BitmapFactory.decodeResource(
                                SyncService.getResources(), R.mipmap.ic_launcher);
                        self.builder.setLargeIcon(largeIconBitmap);
                    }
                } else {
                    // First chat item is not able to load avatar
                    Bitmap defaultIcon = BitmapFactory.decodeResource(
                            SyncService.getResources(), R.mipmap.ic_launcher);
                    self.builder.setLargeIcon(defaultIcon);
                }

                // Get preview label for account item or set to application title
                String previewLabel = (self.firstChat == null ? null :
                        SyncCentral.getDisplayLabel(self.firstChat));
                if (previewLabel == null) {
                    previewLabel = SyncService.getResources().getString(R.string.app_name);
                    self.builder.setContentTitle(previewLabel);
                } else {
                    // Preview label is not null, set notification title
                    self.builder.setContentTitle(previewLabel);
                }

                // Get last chat label for display
                String lastLabel = (self.lastChat == null ? null :
                        SyncCentral.getDisplayLabel(self.lastChat));
                if (lastLabel == null) {
                    self.builder.setTicker(self.buildSummary(false));
                } else if (self.newCount > 1) {
                    self.builder.setTicker(self.lastChat.isTypeZero() ? SyncService.getResources()
                            .getString(R.string.arg_new_messages_from, lastLabel) : SyncService
                            .getResources().getString(R.string.arg_new_messages_for, lastLabel));
                } else {
                    self.builder.setTicker(self.lastChat.isTypeZero() ? SyncService.getResources()
                            .getString(R.string.arg_new_message_from, lastLabel) : SyncService
                            .getResources().getString(R.string.arg_new_message_for, lastLabel));
                }

                // Add messages to notification inbox style
                if (self.messages.size() > 1) {
                    List<Token> chatList = new ArrayList<Token>();
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    ListIterator<ComparablePlayable> chatIter = self.messages
                            .listIterator(self.messages.size());

                    while (chatIter.hasPrevious()) {
                        ChatMessage messageItem = (ChatMessage) chatIter.previous();
                        String content = messageItem.payload.getUrl();

                        // Count distinct chats
                        if (!chatList.contains(messageItem.jid)) {
                            chatList.add(messageItem.jid);
                            self.chatCount++;
                        }

                        // Prefix chat labels when messages come from several chats
                        if (self.firstChat == null) {
                            Token ownerJid = messageItem.jid;
                            if (ProtocolConstants.isGroupToken(ownerJid)) {
                                String chatLabel = SyncCentral.getDisplayLabel(ownerJid);
                                String senderLabel = SyncCentral.getDisplayLabel(
                                        messageItem.senderJid);
                                String chatKey = (senderLabel == null ? null : senderLabel +
                                        (chatLabel == null ? "" : "@" + chatLabel));
                                if (chatKey == null) {
                                    if (chatLabel != null) {
                                        content = chatLabel + ": " + content;
                                    }
                                } else {
                                    content = chatKey + ": " + content;
                                }
                            } else if (ProtocolConstants.isUserToken(ownerJid)) {
                                String chatLabel = SyncCentral.getDisplayLabel(ownerJid);
                                if (chatLabel != null) {
                                    content = chatLabel + ": " + content;
                                }
                            } else if (ProtocolConstants.isChannelToken(ownerJid)) {
                                // Mark channel messages
                                content = ">> " + content;
                            }
                        }

                        // Append message to inbox
                        SpannableStringBuilder spannable = ActivityLauncher.toSpannable(content,
                                true);
                        inboxStyle.addLine(spannable);
                    }

                    // Add summary line to inbox
                    String summaryLines = self.buildSummary(true);
                    inboxStyle.setSummaryText(summaryLines);
                    self.builder.setStyle(inboxStyle);
                }

                // Add preview or summary line
                if (self.messages.size() == 1) {
                    // Build large text for preview
                    ChatMessage messageItem = (ChatMessage)
                            self.messages.get(0);
                    String largeLines = messageItem.payload.getUrl();

                    // Prefix the sender label for groups
                    if (ProtocolConstants.isGroupToken(messageItem.jid)) {
                        String senderLabel = SyncCentral
                                .getDisplayLabel(messageItem.senderJid);
                        if (senderLabel != null) {
                            largeLines = senderLabel + ": " + largeLines;
                        }
                    }

                    // Set the message text
                    self.builder.setContentText(ActivityLauncher.toSpannable(largeLines, true));
                } else {
                    // Set the summary text
                    String summaryLines = self.buildSummary(false);
                    self.builder.setContentText((CharSequence) summaryLines);
                }

                // Get led blink setting, skipped while loading with the owner's chat as latest
                if (!SyncService.isLoading() || self.latestChat == null || !Token.equalsNullSafe(
                        self.latestChat, SyncService.INSTANCE.recentChatCentral.selectedChatId)) {
                    // Check preferences
                    PreferenceStore prefStore = ActivityLauncher.getPrefStore();
                    if (self.hasAlert && self.latestChat != null) {
                        if (self.latestChat.isTypeZero() && prefStore
                                .getBoolean2("PrefNotificationLedSingle") || (self.latestChat
                                .isTypeTwoOrThree() && prefStore.getBoolean2(
                                "PrefNotificationLedChannel")) ||
                                (self.latestChat.isTypeOne() && prefStore
                                        .getBoolean2("PrefNotificationLedGroup"))) {
                            // Add blinking light
                            int themeColor = SyncService.getResources()
                                    .getColor(R.color.color_primary);
                            self.builder.setLights(themeColor, 1250, 2500);
                        }
                    }
                }

                // Get notification channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannelHelper helper = new NotificationChannelHelper(manager);
                    Token channelChat = self.latestChat;
                    boolean silent = !self.alerting;
                    String channelId;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (silent) {
                            helper.createGroup("Others", "Others");
                            helper.createChannel("Others", "Silent", "Silent", 2, false);
                            channelId = "Silent";
                        } else {
                            helper.createGroup("Chats", "Chats");
                            if (channelChat != null && channelChat.isTypeZero()) {
                                helper.createChannel("Chats", "Messages", "Messages", 4,
                                        helper.prefs.getBoolean2("PrefNotificationVibrateSingle"));
                                channelId = "Messages";
                            } else if (channelChat != null && channelChat.isTypeOne()) {
                                helper.createChannel("Chats", "Groups", "Groups", 4,
                                        helper.prefs.getBoolean2("PrefNotificationVibrateGroup"));
                                channelId = "Groups";
                            } else if (channelChat != null && channelChat.isTypeTwoOrThree()) {
                                helper.createChannel("Chats", "Channels", "Channels", 4,
                                        helper.prefs.getBoolean2("PrefNotificationVibrateChannel"));
                                channelId = "Channels";
                            } else {
                                helper.createChannel("Others", "Default", "Default", 3, true);
                                // Unknown chat types use the created "Default" channel.
                                channelId = "Default";
                            }
                        }
                    } else {
                        channelId = null;
                    }

                    // Set notification channel ID
                    self.builder.setChannelId(channelId);
                } else if (self.alerting) {
                    // Before channels: custom sound and vibration
                    final PreferenceStore prefStore = ActivityLauncher.getPrefStore();
                    final long newVibrateTime = System.currentTimeMillis();
                    boolean useOldNotification = false;
                    try {
                        useOldNotification = (newVibrateTime - self.lastVibrateTime ) < 5000;
                    } finally {
                        self.lastVibrateTime = newVibrateTime;
                    }
                    if (useOldNotification) {
                        // Alerted less than 5 seconds ago, no vibration or sound
                    } else {
                        // Vibration pattern
                        if (self.latestChat != null && ((self.latestChat.isTypeZero() && prefStore.getBoolean2(
                                "PrefNotificationVibrateSingle")) ||
                                (self.latestChat.isTypeOne() && prefStore.getBoolean2(
                                        "PrefNotificationVibrateGroup")) ||
                                (self.latestChat.isTypeTwoOrThree() && prefStore.getBoolean2(
                                        "PrefNotificationVibrateChannel")))) {
                            // The pattern is a 0 ms delay, then 300 ms on, 300 ms off and 300 ms
                            // on.
                            self.builder.setVibrate(new long[]{0, 300, 300, 300});
                        }
                        // The tone preference follows latestChat's type; a null latestChat, or a
                        // lookup that returns no tone, falls back to the default sound.
                        Uri soundUri = null;
                        if (self.latestChat == null) {
                            // No chat to pick a tone for: the default sound below.
                        } else if (self.latestChat.isTypeZero()) {
                            soundUri = prefStore.getValidToneUri(
                                    "PrefNotificationToneSingle",
                                    context);
                        } else if (self.latestChat.isTypeOne()) {
                            soundUri = prefStore.getValidToneUri(
                                    "PrefNotificationToneGroup",
                                    context);
                        } else if (self.latestChat.isTypeTwoOrThree()) {
                            soundUri = prefStore.getValidToneUri(
                                    "PrefNotificationToneChannel",
                                    context);
                        }
                        if (soundUri != null) {
                            self.builder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
                        } else {
                            // Use the default sound
                            self.builder.setDefaults(Notification.DEFAULT_SOUND);
                        }
                    }
                }

                // Set small notification icon
                self.builder.setSmallIcon(R.mipmap.ic_launcher_mono);
                // Notification 1 is reposted on every update; only-alert-once stops an update to a
                // notification already showing from sounding again.
                self.builder.setAutoCancel(true);
                self.builder.setOnlyAlertOnce(true);

                // Set system notification time
                self.builder.setWhen(System.currentTimeMillis());

                // Add category, visibility and public version
                if (AndroidUtils.isLollipopOrLater()) {
                    // The message category, with visibility 0 (private), so the lock screen shows
                    // the public version below: the application name and the count summary, not
                    // the message text.
                    self.builder.setCategory("msg");
                    self.builder.setVisibility(0);

                    // Set lock screen summary
                    NotificationCompat.Builder pvtBuilder = new NotificationCompat.Builder(context, null);
                    pvtBuilder.setSmallIcon(R.mipmap.ic_launcher_mono);
                    pvtBuilder.setContentTitle(SyncService.getResources().getString(R.string.app_name));
                    pvtBuilder.setContentText((CharSequence) self.buildSummary(false));
                    self.builder.setPublicVersion(pvtBuilder.build());
                }

                // Only when not loading
                if (!SyncService.isLoading() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)) {
                    // Priority 2 is the maximum; it is left unset while loading.
                    self.builder.setPriority(2);
                }

                // Add notification action when clicked
                if (self.firstChat != null) {
                    Intent activityIntent = new Intent(context, ChatActivity.class);
                    ActivityLauncher.putEncodedUserExtra(activityIntent, "ChatId", self.firstChat);
                    ActivityLauncher.putEncodedUserExtra(activityIntent,
                            "enterpriseId", self.firstSender);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addParentStack(ChatActivity.class);
                    stackBuilder.addNextIntent(activityIntent);
                    PendingIntent launchIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    self.builder.setContentIntent(launchIntent);
                } else {
                    Intent activityIntent = new Intent(context, LauncherActivity.class);
                    ActivityLauncher.putEncodedUserExtra(activityIntent, "enterpriseId", self.topChat);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addParentStack(LauncherActivity.class);
                    stackBuilder.addNextIntent(activityIntent);
                    PendingIntent launchIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    self.builder.setContentIntent(launchIntent);
                }

                // Register intent for when notification is cleared
                Intent deleteIntent = new Intent(context, NotificationDeleteReceiver.class);
                deleteIntent.putExtra("com.lorvalix.notificationId", 1);
                deleteIntent.putExtra("com.lorvalix.rowId", self.firstId);
                PendingIntent actionIntent = PendingIntent.getBroadcast(
                        context.getApplicationContext(), 1, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                self.builder.setDeleteIntent(actionIntent);

                // Post the notification
                if (manager != null) {
                    // Posting under id 1 replaces any notification shown before. notifiedList is
                    // set even when no manager was available.
                    manager.notify(1, self.builder.build());
                }
                notifiedList = self.messages;
            }
        } else {
            // Cancel notification since no messages available
            if (manager != null) {
                manager.cancel(1);
            }
        }

        // notifiedIds is replaced by the rows just posted. They are written as consecutive longs,
        // the format onLoad reads, with the current time as a second payload; deleting before
        // inserting keeps a single stored record.
        if (notifiedList != null) {
            // Remember the notified row ids
            thisWeak.notifiedIds.clear();
            for (ComparablePlayable chatItem : notifiedList) {
                thisWeak.notifiedIds.add(((ChatMessage) chatItem).rowId);
            }

            // Serialize row ids and current time
            Set<Long> rowIds = thisWeak.notifiedIds;
            PacketBuilder labelBuilder = new PacketBuilder();
            Iterator<Long> idIter = rowIds.iterator();
            while (idIter.hasNext()) {
                labelBuilder.appendLong(idIter.next());
            }
            PacketBuilder writer = new PacketBuilder();
            writer.appendLong(new Date().getTime());
            byte[] timePayload = writer.toBytes();

            // Replace the stored record
            LocalDbHelper dbHelper = SyncService.INSTANCE.localDbCentral.db;
            dbHelper.deleteRecord(SetKind.notifiedMessages, "Set");
            dbHelper.insertRecord(SetKind.notifiedMessages, "Set",
                    labelBuilder.toBytes(), timePayload);
        }
    }
}
