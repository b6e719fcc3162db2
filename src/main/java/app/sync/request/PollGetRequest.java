/*
 * Downloads a poll by id from v1/pollGet2, resolves its poll art and builds a PollState from it.
 * The result either goes into the poll cache or is applied to a pending chat message. onResponse
 * takes the art from inline JSON, then from local storage, and failing both from an
 * EvraLioGetFallbackRequest that later calls onPollLoaded. onPollLoaded builds pollData from the
 * art and the saved response buffer, and with a pending message calls applyPollResult. That method
 * updates message statuses, stores the poll, broadcasts refreshes and resubscribes to the poll.
 * The MessageRecord constructor sets pendingPoll, while the id constructor marks the request
 * local.
 */
package app.sync.request;

import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import app.cache.store.UsageCache;
import app.chat.store.DbMessageCentral;
import app.form.logic.Marker;
import app.form.logic.Tagged;
import app.image.BitmapFrameMarker;
import app.image.BitmapFrames;
import app.poll.db.DbPollCentral;
import app.poll.vote.PollState;
import app.sync.MessageRecord;
import app.sync.chat.ForgetTask;
import app.sync.chat.SyncChatHandler;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.token.TypedToken;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import contact.DataInput;
import contact.ProtocolConstants;
import contact.ProtocolMarker;
import app.form.logic.Template;
import evralio.cache.EvraLioEntry;

import java.util.Set;

public class PollGetRequest extends Rpc implements Rpc.RpcWritable {

    public final Token pollId;
    /**
     * Non-null only when built from a MessageRecord, which means the result must be applied to
     * that message.
     */
    public final MessageRecord pendingPoll;
    public final boolean isLocal;
    public final Bundle cellPath;
    /**
     * Stays null until onPollLoaded builds it. applyPollResult reads null as no poll and only
     * moves the message status from 10 to 11, or to 5 when pinned.
     */
    public PollState pollData;
    /**
     * Kept as a field because the fallback path returns before the poll is built, and onPollLoaded
     * still needs this buffer for PollState.create.
     */
    public DataInput response;

    public PollGetRequest(long id, MessageRecord pendingPoll) {
        // Both the request key and pollId come from the message's label.
        super(id, "v1/pollGet2", String.valueOf(pendingPoll.label));
        pollId = new TypedToken(pendingPoll.label);
        this.pendingPoll = pendingPoll;
        this.isLocal = false;
        cellPath = null;
    }

    public PollGetRequest(long id, Token pollId, Bundle path) {
        super(id, "v1/pollGet2", String.valueOf(pollId));
        this.pollId = pollId;
        this.pendingPoll = null;
        this.isLocal = true;
        this.cellPath = path;
    }

    @Override
    public boolean writeRequest(ProtocolMarker out) {

        out.appendId(pollId);
        out.appendByte((byte) 1); //imageRequested
        out.appendByte((byte) 1); //metaRequested
        return true;
    }

    @Override
    public long getTimeout() {
        // The timeout is twenty times the base value; for example, a base of 30 becomes 600.
        return super.getTimeout() * 20L;
    }

    @Override
    public void onNoInternet() {
        // Both this and the timeout path call SyncCentral.downloadPolls rather than retrying this
        // request.
        SyncCentral.downloadPolls();
    }

    @Override
    public void onTimeout() {
        SyncCentral.downloadPolls();
    }

    /**
     * Requires pendingPoll to be non-null, since it is dereferenced on the first lines.
     */
    public final void applyPollResult() {
        SyncService.updateUiThreadFlag();
        Token msgKey = pendingPoll.key;
        long ts = pendingPoll.timestamp;
        long stamp = pendingPoll.version;
        boolean starred = pendingPoll.pinned;

        SyncService dai = SyncService.INSTANCE;

        DbMessageCentral messageManager = dai.messages;
        UsageCache usageCache = dai.cacheManager.usageCache;
        Set<MessageRecord> pending = usageCache.entries;
        // The pending set is persisted only when the record was actually in it.
        if (pending.remove(pendingPoll)) {
            usageCache.entries.remove(pendingPoll);
            usageCache.saveKeys(pending);
        }
        if (pollData == null) {
            messageManager.updateStatus(msgKey, ts, (byte) 10, starred ? (byte) 5 : (byte) 11);
        } else {

            DbPollCentral dbPoll = dai.dbPollCentral;
            // The poll is stored and cached only when a lookup by creator id finds nothing, so a
            // repeated result is not stored twice.
            if (dbPoll.lookup(pollData.getCreatorId()) == null) {
                dbPoll.store.putPoll(pollData);
                dbPoll.cache.put(pollData);
            }

            dai.attachmentCache.evraLioFile(pollData);

            boolean hasAttachments = false;
            // With the template's group flag set, auto-download needs canUseNetworkFor(40, …) to
            // allow it and the message not to be expired. Reusable polls are always allowed. That
            // case sets state 18; otherwise the state is 19 and hasAttachments is cleared again.
            if (((Template) pollData.getRecord()).group.hasFlag()) {

                hasAttachments = true;

                boolean alwaysAllowed = DbPollCentral.isReusable(pollData.getCreatorId());
                boolean expired = DbMessageCentral.isExpired(msgKey, stamp);
                boolean autoDown = AndroidUtils.canUseNetworkFor((byte) 40, alwaysAllowed);
                if (autoDown && !expired) {
                    messageManager.setMessageState(msgKey, ts, (byte) 0, (byte) 18);
                } else {
                    hasAttachments = false;
                    messageManager.setMessageState(msgKey, ts, (byte) 0, (byte) 19);
                }
            }


            // Channel and group messages move 10 to 12, then 12 to 14 for the current user's own
            // key. Other messages use 13 and 15. Pinned messages get 5 in each of these updates.
            if (ProtocolConstants.isChannelToken(msgKey) || ProtocolConstants.isGroupToken(msgKey)) {
                messageManager.updateStatus(msgKey, ts, (byte) 10, starred ? (byte) 5 : (byte) 12);
                // messages sent by the current user move one status further
                if (Token.equalsNullSafe(ActivityLauncher.getSingleUserId(), msgKey))
                    messageManager.updateStatus(msgKey, ts, (byte) 12, starred ? (byte) 5 : (byte) 14);
            } else {
                messageManager.updateStatus(msgKey, ts, (byte) 10, starred ? (byte) 5 : (byte) 13);
                // messages sent by the current user move one status further
                if (Token.equalsNullSafe(ActivityLauncher.getSingleUserId(), msgKey))
                    messageManager.updateStatus(msgKey, ts, (byte) 13, starred ? (byte) 5 : (byte) 15);
            }

            SyncCentral.sendSingleReceipts();

            // The refresh broadcasts come after the status updates and receipts.
            dai.loadTracker.broadcastMessageRefresh(msgKey, ts);
            dai.loadTracker.broadcastMessagesRefresh(msgKey, "MessageNew");

            // Posts a ForgetTask for the poll's creator id and then subscribes that id again.
            Token pollSyncId = pollData.getCreatorId();
            SyncService.postNormal("SyncChatHandler.unsubscribePollData", new ForgetTask(pollSyncId));
            SyncChatHandler.subscribe(pollSyncId);

            // The attachment download starts only when the auto-download branch kept
            // hasAttachments true.
            if (hasAttachments) {
                SyncCentral.downloadAttachments();
            }
        }
    }

    @Override
    public void putExtras(Intent intent) {
        // Passes the cell path and poll id to the intent; for message-based requests cellPath is
        // null.
        intent.putExtra("CellPath", cellPath);
        ActivityLauncher.putTokenExtra(intent, "SyncId", pollId);
    }

    @Override
    public void onResponse(DataInput in) {
        SyncService.updateUiThreadFlag();
        // A null or empty response does nothing here, so a pending message is left untouched.
        if (in != null && in.hasRemaining()) {
            try {
                response = in.readBuffer();

                // A null buffer means no poll came back. A pending message still goes through
                // applyPollResult with pollData null, giving status 11, or 5 when pinned.
                if (response == null) {
                    if (pendingPoll != null) applyPollResult();
                    return;
                }

                // This local shadows the pollData field and is the same object as response.
                DataInput pollData = response;

                Token evraLioId = pollData.readId();
                String evraLioJson = pollData.readString();
                byte[] imageBytes = pollData.readBytes();
                byte[] thumbBytes = pollData.readBytes();

                Marker evraLioDefinition = null;
                Tagged evraLioMeta = null;
                // If neither a JSON string nor an art id is present, the exception below is caught
                // and the poll is dropped.
                if (evraLioJson != null) {
                    Tagged evraLioMetaData = ActivityLauncher.jsonLogger.newSessionStore();
                    ((BitmapFrames) evraLioMetaData).setFrames(imageBytes);
                    ((BitmapFrames) evraLioMetaData).setThumbnails(thumbBytes);
                    evraLioDefinition = ActivityLauncher.parseEvraLioSafe(evraLioJson);
                    evraLioMeta = evraLioMetaData;
                } else if (evraLioId != null) {

                    BitmapFrameMarker evraLio = ActivityLauncher.loadPollState(evraLioId);
                    if (evraLio == null) {

                        // The fallback's contact refresh targets the message sender; for local
                        // requests it gets null.
                        Token ownerId = pendingPoll == null ? null : pendingPoll.sender;
                        new EvraLioGetFallbackRequest(evraLioId, this, ownerId).send();
                        // the fallback request calls onPollLoaded once the poll art has arrived
                        return;
                    }
                    // The stored entry is cast to EvraLioEntry to reach its definition and meta.
                    evraLioDefinition = ((EvraLioEntry) evraLio).definition;
                    evraLioMeta = ((EvraLioEntry) evraLio).meta;
                } else {
                    throw new IllegalArgumentException("both evraLioId and evraLioJson cannot be null");
                }

                onPollLoaded(evraLioDefinition, evraLioMeta);
            } catch (Exception e) {

                // Any failure while reading is logged and the poll dropped. applyPollResult is not
                // called, so a pending message keeps its current status.
                Crashlytics.log("Dropping msg, pollId: " + pollId);
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Called from onResponse or by EvraLioGetFallbackRequest. A null definition, for example when
     * the fallback found nothing, drops the poll without touching a pending message.
     */
    public void onPollLoaded(Marker evraLioDefinition, Tagged evraLioMeta) {
        SyncService.updateUiThreadFlag();

        if (evraLioDefinition == null) {
            Crashlytics.log("Dropping msg, pollId: " + pollId);
            return;
        }

        // Uses the response buffer saved in onResponse, which is still set when the fallback calls
        // this later.
        pollData = PollState.create(evraLioDefinition, evraLioMeta, response);

        SyncCentral.collectPostImages(pollData);

        if (pendingPoll == null) {
            // Only the id constructor leaves pendingPoll null, and it always sets isLocal, so this
            // branch just fills the poll cache.
            if (isLocal) {
                SyncService.updateUiThreadFlag();
                if (pollData != null)
                    SyncService.INSTANCE.cacheManager.pollCache.putPoll(pollData);
            }
        } else {
            applyPollResult();
        }
    }
}
