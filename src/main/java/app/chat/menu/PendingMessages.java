/*
 * Tracks the selected message ids for each chat token and answers yes-or-no questions about that
 * selection by loading each selected message from the message cache of SyncService. Each token
 * maps to a sorted long array without duplicates, and toggleMessage drops the entry rather than
 * store an empty array. The predicate methods combine the helpers findLinked, anyInvalid and
 * filesExist. Those helpers take no lock of their own; here they are reached from synchronized
 * methods, which hold the instance lock while they run.
 */
package app.chat.menu;

import app.chat.store.ChatMessage;
import app.chat.store.DbMessageCentral;
import app.db.roster.RosterFilter;
import app.form.logic.Template;
import app.media.ComparablePlayable;
import app.media.MediaSource;
import app.poll.vote.PollState;
import app.sync.model.Tagged;
import app.sync.model.SyncConstants;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.ArrayUtils;
import app.util.TextUtils2;
import contact.ProtocolConstants;

import java.util.HashMap;
import java.util.Map;

public class PendingMessages {
    /**
     * Arrays must stay sorted for the binary searches below, so change them only through this
     * class's methods.
     */
    public Map<Token, long[]> messageMap = new HashMap<Token, long[]>();

    public synchronized void toggleMessage(Token token, long messageId) {
        long[] messageIds = this.messageMap.get(token);
        if (messageIds == null) {
            this.messageMap.put(token, new long[]{messageId});
        } else {
            long[] updated;
            if (ArrayUtils.binarySearchLong(messageIds, messageId, true) >= 0) {
                updated = ArrayUtils.removeSortedLong(messageIds, messageId, true);
                if (updated.length == 0) {
                    this.messageMap.remove(token);
                } else {
                    this.messageMap.put(token, updated);
                }
            } else {
                int n = ArrayUtils.binarySearchLong(messageIds, messageId, true);
                // A present id is removed, and an emptied entry is dropped. An absent id is
                // inserted at the point the negative search result encodes as -(point)-1: for ids
                // {3, 7} and messageId 5 the search gives -2, so 5 goes in at index 1, giving {3,
                // 5, 7}.
                updated = ArrayUtils.insertLong(messageIds, n < 0 ? -n - 1 : n, messageId);
                this.messageMap.put(token, updated);
            }
        }
    }

    public synchronized boolean remove(Token token) {
        long[] messageIds = this.messageMap.remove(token);
        // True only when the removed entry held at least one id; an unknown token gives false.
        return messageIds != null && messageIds.length > 0;
    }

    public synchronized void updateMessages(Token token, long[] removedIds) {
        // A null removal list leaves the map untouched. Otherwise each listed id is removed from
        // the sorted array, and the entry is put back only if ids remain.
        if (removedIds != null) {
            long[] messageIds = this.messageMap.remove(token);
            for (long messageId : removedIds) {
                messageIds = ArrayUtils.removeSortedLong(messageIds, messageId, true);
            }
            if (messageIds != null && messageIds.length > 0) {
                this.messageMap.put(token, messageIds);
            }
        }
    }

    public synchronized boolean containsMessage(Token token, long messageId) {
        long[] messageIds = this.messageMap.get(token);
        return messageIds != null && ArrayUtils.binarySearchLong(messageIds, messageId, true) >= 0;
    }

    public synchronized int count(Token token) {
        long[] messageIds = this.messageMap.get(token);
        return messageIds != null ? messageIds.length : 0;
    }

    public synchronized boolean isReady(Token token) {
        // More than ten selected ids rule the selection out before any message is loaded; eleven
        // selected returns false at once.
        if (this.count(token) > 10) {
            return false;
        }
        // For type-four or type-five tokens, any cached group-40 message blocks readiness. For
        // other tokens, an invalid first group-40 message or any message failing validation blocks
        // it. Selections that pass then depend on their attachment files being present.
        if (token.isTypeFourOrFive()) {
            if (this.findLinked(token, false)) {
                return false;
            }
        } else {
            if (this.findLinked(token, true)) {
                return false;
            }
            if (this.anyInvalid(token)) {
                return false;
            }
        }
        return this.filesExist(token);
    }

    public synchronized boolean allSupported(Token token) {
        long[] messageIds = this.messageMap.get(token);
        // An empty or missing selection gives false. Every selected message must be cached and of
        // group 32, 44 or 40; a missing message or any other group ends the loop with false.
        if (messageIds != null && messageIds.length > 0) {
            DbMessageCentral dbMessageCentral = SyncService.INSTANCE.messages;
            int n = messageIds.length;
            int n2 = 0;
            while (n2 < n) {
                ChatMessage chatMessage = dbMessageCentral.getCachedMessage(token, messageIds[n2]);
                if (chatMessage != null && (chatMessage.group == 32 || chatMessage.group == 44 || chatMessage.group == 40)) {
                    // For group 40, the content key is fetched as a poll state from dbPollCentral,
                    // and its template's schema text must be non-empty.
                    if (chatMessage.group == 40) {
                        String contentKey = chatMessage.contentKey;
                        PollState pollState = (PollState) SyncService.INSTANCE.dbPollCentral.fetch(Token.parseTokenOrNull(contentKey));
                        if (pollState == null) {
                            return false;
                        }
                        Template template = (Template)pollState.getRecord();
                        boolean bl = TextUtils2.isNullOrEmpty(template.group.schema.text);
                        if (bl) {
                            return false;
                        }
                    }
                    ++n2;
                    continue;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public synchronized boolean canShare(Token token) {
        int n = this.count(token);
        // More than one selected id rules sharing out. With no ids stored, no later check rejects
        // anything and the method reaches filesExist, which returns true.
        if (n > 1) {
            return false;
        }
        boolean bl = this.findLinked(token, false);
        // The count check leaves at most one id, so when findLinked reports a group-40 message the
        // first stored id is that message. The poll named by its content key then decides the
        // result.
        if (bl) {
            long[] messageIds = this.messageMap.get(token);
            ChatMessage chatMessage = SyncService.INSTANCE.messages.getCachedMessage(token, messageIds[0]);
            Token pollId = Token.parseTokenOrNull(chatMessage.contentKey);
            try {
                PollState pollState = ActivityLauncher.getPoll(pollId);
                if (pollState == null) {
                    return false;
                }
                Template template = (Template)pollState.getRecord();
                // The poll is rejected when its template holds value 83, or when its group flag is
                // set and the message is a media type whose state is not 20; otherwise shared
                // access for the poll id decides.
                if (template.hasValue((byte)83)) {
                    return false;
                }
                if (template.group.hasFlag() && chatMessage.isMediaType() && chatMessage.state != (byte)20) {
                    return false;
                }
                return SyncService.INSTANCE.visibilityFacade.channelVisibility.hasSharedAccess(pollId);
            }
            catch (Exception exception) {
                AppLogger.logInfo("Flush Crashlytics", "canShare", new Object[]{exception});
            }
            return false;
        }
        bl = this.anyInvalid(token);
        if (bl) {
            return false;
        }
        long[] messageIds = this.messageMap.get(token);
        if (messageIds != null && messageIds.length == 1) {
            DbMessageCentral dbMessageCentral = SyncService.INSTANCE.messages;
            ChatMessage chatMessage = dbMessageCentral.getCachedMessage(token, messageIds[0]);
            // A single cached message must belong to an audio-like group and have its files
            // present. An uncached single message gets only the file check, which ignores missing
            // messages.
            if (chatMessage != null) {
                bl = SyncConstants.isAudioLike(chatMessage.group);
                if (!bl) {
                    return false;
                }
                bl = this.filesExist(token);
                return bl;
            }
        }
        bl = this.filesExist(token);
        return bl;
    }

    public boolean canDownload(Token ownerId) {
        long[] messageIds = messageMap.get(ownerId);
        Token userId2 = ActivityLauncher.getSingleUserId();
        // At most five selected ids are allowed; more, or no entry, gives false. Each message must
        // be cached and not of group 45.
        if (messageIds != null && messageIds.length <= 5) {
            for (long id : messageIds) {
                ComparablePlayable entry = SyncService.INSTANCE.messages.getCachedMessage(ownerId, id);
                if (entry == null) {
                    return false;
                }
                ChatMessage stored = (ChatMessage) entry;
                if (stored.group == 45) {
                    return false;
                }
                // When the single user id equals the service, push or session token, the method
                // returns true at the first message that passed the checks above, without looking
                // at later ones.
                boolean isSelf = ProtocolConstants.SERVICE_TOKEN.equals(userId2) ||
                        ProtocolConstants.PUSH_TOKEN.equals(userId2) ||
                        ProtocolConstants.SESSION_KEY.equals(userId2);
                if (isSelf) {
                    return true;
                }
                Token sender = stored.jid;
                if (sender.isTypeOneToThree() || sender.isTypeFourOrFive()) {
                    sender = stored.senderJid;
                }
                // Media sent by someone other than the single user needs permission that depends
                // on the owner token. A type two or three owner must itself be subscribed. A type
                // four or five owner needs its poll cached, and either its multicast id subscribed
                // or the poll owned by the user. A type zero or one owner is refused.
                if (stored.isMediaType() && !Token.equalsNullSafe(userId2, sender)) {
                    boolean allowed = true;
                    if (ownerId.isTypeTwoOrThree()) {
                        allowed = SyncCentral.isPollSubscribed(ownerId);
                    } else if (ownerId.isTypeFourOrFive()) {
                        PollState poll = (PollState) SyncService.INSTANCE.dbPollCentral.fetch(ownerId);
                        if (poll == null) {
                            return false;
                        }
                        Token node = poll.multicastId;
                        allowed = node != null ? SyncCentral.isPollSubscribed(node) : false;
                        allowed = allowed || ActivityLauncher.isOwnPoll(poll);
                    } else if (ownerId.isTypeOne() || ownerId.isTypeZero()) {
                        return false;
                    }
                    if (!allowed) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Scans for the first group-40 message and decides on it alone. With onlyInvalid false any such
     * message counts; with onlyInvalid true it counts only when it fails validation. Messages after
     * the first group-40 one are never examined.
     */
    public final boolean findLinked(Token token, boolean onlyInvalid) {
        long[] messageIds = this.messageMap.get(token);
        if (messageIds != null) {
            for (long messageId : messageIds) {
                ChatMessage chatMessage = SyncService.INSTANCE.messages.getCachedMessage(token, messageId);
                if (chatMessage == null || chatMessage.group != 40) continue;
                if (!onlyInvalid) return true;
                if (ActivityLauncher.isValid(chatMessage)) return false;
                return true;
            }
        }
        return false;
    }

    /**
     * False as soon as a media message has a keyed payload whose cached file is absent. Keys
     * parsing as poll tokens (a poll's id, not a file) are skipped, and missing messages are
     * ignored.
     */
    public final boolean filesExist(Token token) {
        long[] messageIds = this.messageMap.get(token);
        if (messageIds != null) {
            for (long messageId : messageIds) {
                ComparablePlayable entry = SyncService.INSTANCE.messages.getCachedMessage(token, messageId);
                if (entry != null) {
                    ChatMessage chatMessage = (ChatMessage) entry;
                    if (SyncConstants.isMediaType(chatMessage.group)) {
                        MediaSource mediaSource = chatMessage.payload;
                        if (mediaSource != null) {
                            String key = mediaSource.getPayload().getKey();
                            if (key != null && !ProtocolConstants.isPollToken(Token.parseTokenOrNull(key))
                                    && !SyncService.INSTANCE.attachmentCache.resolveTypedFile(chatMessage.group, Boolean.valueOf(chatMessage.isMediaType()), key).exists()) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true as soon as one selected id fails ActivityLauncher.isValid; the cache result is
     * passed unchanged, including null for an uncached id. An empty selection gives false.
     */
    public final boolean anyInvalid(Token ownerId) {
        long[] messageIds = messageMap.get(ownerId);
        if (messageIds != null && messageIds.length > 0) {
            for (long currentId : messageIds) {
                if (ActivityLauncher.isValid(SyncService.INSTANCE.messages.getCachedMessage(ownerId, currentId))) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored array itself, so writing into it would break the sorted order the other
     * methods rely on.
     */
    public synchronized long[] getMessageIds(Token token) {
        return this.messageMap.get(token);
    }

    public synchronized boolean isSingle(Token token) {
        return this.count(token) == 1;
    }

    public synchronized boolean isPending(Token token) {
        // Only system, group or channel tokens with exactly one cached selected message can be
        // pending. A group-40 message always qualifies and a media message never does. The final
        // line excludes system tokens, so for them only group 40 returns true.
        boolean bl = ProtocolConstants.isSystemToken(token) || ProtocolConstants.isGroupToken(token) || ProtocolConstants.isChannelToken(token);
        if (bl) {
            long[] messageIds = this.messageMap.get(token);
            if (messageIds != null && messageIds.length == 1) {
                ChatMessage chatMessage = SyncService.INSTANCE.messages.getCachedMessage(token, messageIds[0]);
                if (chatMessage != null) {
                    if (chatMessage.group == 40) {
                        return true;
                    }
                    if (chatMessage.isMediaType()) {
                        return false;
                    }
                    Tagged rosterData;
                    // groups with more than 50 users are excluded
                    if (ProtocolConstants.isGroupToken(token) && (rosterData = SyncService.INSTANCE.rosterGroupSingle.getFilter(token)) != RosterFilter.EMPTY
                            && ((RosterFilter) rosterData).getUsers().length > 50) {
                        return false;
                    }
                    return !ProtocolConstants.isSystemToken(token);
                }
            }
        }
        return false;
    }

    /**
     * Reads the id from the payload key of a single selected group-40 message, whereas getTarget
     * reads that message's content key; any other selection gives null.
     */
    public synchronized Token getLinkedId(Token token) {
        long[] messageIds = this.messageMap.get(token);
        if (messageIds != null && messageIds.length == 1) {
            ComparablePlayable entry = SyncService.INSTANCE.messages.getCachedMessage(token, messageIds[0]);
            if (entry != null && ((ChatMessage) entry).group == 40) {
                return Token.parseTokenOrNull(((ChatMessage) entry).payload.getPayload().getKey());
            }
        }
        return null;
    }

    public Token getTarget(Token token) {
        long[] messageIds = this.messageMap.get(token);
        if (messageIds != null && messageIds.length == 1) {
            ComparablePlayable entry = SyncService.INSTANCE.messages.getCachedMessage(token, messageIds[0]);
            if (entry != null) {
                ChatMessage chatMessage = (ChatMessage) entry;
                if (chatMessage.group == 40) {
                    return Token.parseTokenOrNull(chatMessage.contentKey);
                }
            }
        }
        return null;
    }

    public synchronized Boolean getNotifyState(Token token) {
        // Null means the selection is not a single group-40 message; otherwise the result tells
        // whether recentChatCentral has a recent chat for the linked id.
        token = this.getLinkedId(token);
        if (token == null) {
            return null;
        }
        return SyncService.INSTANCE.recentChatCentral.hasRecentChat(token);
    }
}
