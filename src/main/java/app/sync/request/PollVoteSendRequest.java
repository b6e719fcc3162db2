/*
 * Sends a poll and the user's vote to v1/pollEnsure2 and reports the outcome to a PollUploadTask.
 * writeRequest writes a header of flags and ids, optional full-detail data, then an answer block
 * whose layout depends on the poll kind. onResponse resubscribes to the poll, then posts either a
 * drop when the reply buffer is null or a completion carrying the buffer. Failed sends, lost
 * connections and timeouts each stop the task's polling. The callbacks cast the listener to
 * PollUploadTask and pollData to PollState without checks.
 */
package app.sync.request;

import app.form.logic.Tagged;
import app.form.logic.Template;
import app.form.mapping.EvraLioSerializer;
import app.image.BitmapFrameMarker;
import app.image.BitmapFrames;
import app.location.LocationManager;
import app.poll.vote.PollAnswer;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.sync.chat.ForgetTask;
import app.sync.chat.SyncChatHandler;
import app.sync.task2.PollCompleteRunnable;
import app.sync.task2.PollDropRunnable;
import app.sync.task2.PollUploadTask;
import app.sync2.SyncService;
import app.token.Token;
import contact.DataInput;
import contact.ProtocolConstants;
import contact.ProtocolMarker;
import com.weltatix.model.poll.PollVotePayloadInputNumber;
import com.weltatix.model.poll.PollVotePayloadInputText;
import com.weltatix.model.poll.PollVotePayloadMix;
import com.weltatix.model.poll.PollVotePayloadOptions;
import com.weltatix.model.poll.SyncLocationInfo;

public class PollVoteSendRequest extends Rpc {

    public final PollStateView pollData;
    public final boolean includeDetails;
    public final PollSendListener listener;

    public PollVoteSendRequest(long id, PollStateView pollData, boolean includeDetails, PollSendListener listener) {
        // The request key is the poll's creator id.
        super(id, "v1/pollEnsure2", String.valueOf(((PollState) pollData).getCreatorId()));
        this.pollData = pollData;
        this.includeDetails = includeDetails;
        this.listener = listener;
    }

    @Override
    public void onResponse(DataInput in) {
        // Resubscription happens on every response, even an empty one, before the reply is
        // inspected.
        if (pollData != null) {
            Token pollSyncId = ((PollState) pollData).getCreatorId();
            SyncService.postNormal("SyncChatHandler.unsubscribePollData", new ForgetTask(pollSyncId));
            SyncChatHandler.subscribe(pollSyncId);
        }
        if (in != null && in.hasRemaining()) {
            DataInput data = in.readBuffer();
            PollUploadTask task = (PollUploadTask) listener;
            // A null buffer marks the task dropped and posts the drop. Otherwise running is
            // cleared and the data goes to the completion runnable. An empty reply does neither.
            if (data == null) {
                task.dropped = true;
                SyncService.postNormal("TaskPollUpload.doDrop", new PollDropRunnable(task));
            } else {
                task.running = false;
                SyncService.postNormal("TaskPollUpload.onSendPoll", new PollCompleteRunnable(task, data));
            }
        }
    }

    /**
     * The no-send, no-internet and timeout callbacks all stop the task's polling and do not mark
     * it dropped.
     */
    @Override
    public void onCouldNotSend() {
        ((PollUploadTask) listener).stopPolling();
    }

    @Override
    public void onNoInternet() {
        ((PollUploadTask) listener).stopPolling();
    }

    @Override
    public void onTimeout() {
        ((PollUploadTask) listener).stopPolling();
    }

    @Override
    public boolean writeRequest(ProtocolMarker out) {

        SyncService dai = SyncService.INSTANCE;
        LocationManager locationService = dai.locationManager;
        // getLastLocation is called before reading locationInfo, and that info is later passed to
        // each answer's toPayload.
        locationService.getLastLocation();
        SyncLocationInfo syncLocInfo = locationService.locationInfo;

        boolean detailsToggle = includeDetails;
        PollState pollIo = (PollState) pollData;
        Template info = (Template) pollIo.getRecord();
        byte pollKind = info.getKind();
        Tagged vote = pollIo.getVoteSource();
        String complexJson = null;
        // The template JSON, frame bytes and thumbnail bytes are built only when includeDetails is
        // set. Otherwise nulls fill their slots, so the field order never changes.
        if (detailsToggle)
            complexJson = EvraLioSerializer.toJson(pollIo.getRecord()).toString();
        Token enterpriseId = pollIo.enterpriseId;


        // The header order is details flag, creator id, poll id, kind, frames, thumbnails,
        // multicast id, enterprise id, enterprise keys, title, labels and JSON, followed by the
        // answer block.
        out.appendByte(detailsToggle ? (byte) 1 : 0);
        out.appendId(pollIo.getCreatorId());
        out.appendId(pollIo.pollId);
        out.appendByte(info.getKind());
        byte[] complexBytes = detailsToggle ? ((BitmapFrames) vote).encodeFrames() : null;
        out.appendBytes(complexBytes);
        byte[] simpleBytes = detailsToggle ? ((BitmapFrames) vote).encodeThumbnails() : null;
        out.appendBytes(simpleBytes);
        out.appendId(pollIo.multicastId);
        out.appendId(enterpriseId);

        // For enterprise polls the template keys go as a one-element string array; otherwise a
        // null array is written.
        String[] meta = pollIo.hasEnterprise() ? new String[]{Token.toText(info.getKeys())} : null;
        out.appendStrings(meta);
        out.appendString(pollIo.getTitle());
        out.appendString(pollIo.labels == null ? null : pollIo.labels.toStorage());
        out.appendString(complexJson);

        // Known chat kinds write additions, removals, insert values (kind 70 only) and location
        // info. With no answer, the same slots are filled with nulls so the layout still matches.
        if (ProtocolConstants.isKnownChatType(pollKind)) {
            PollAnswer uiAnswer = pollIo.getAnswer();


            if (uiAnswer != null) {
                PollVotePayloadOptions payload = (PollVotePayloadOptions) uiAnswer.toPayload(null, syncLocInfo);
                out.appendIntArray(payload.additions);
                out.appendIntArray(payload.removals);
                if (pollKind == 70) {
                    out.appendStrings(((PollVotePayloadMix) payload).insertValues);
                }
                out.appendString(payload.locInfo);
            } else {
                out.appendIntArray(null);// addition
                out.appendIntArray(null);// removal
                if (pollKind == 70) {
                    out.appendStrings(null);
                }
                out.appendString(null);
            }
        } else if (pollKind == 76 || pollKind == 78) {
            PollAnswer answer = pollIo.getAnswer();
            if (answer == null) {
                out.appendByte((byte) 0);
            } else if (pollKind == 76) {
                PollVotePayloadInputNumber payload = (PollVotePayloadInputNumber) answer.toPayload(null, syncLocInfo);
                if (payload.hasValue) {
                    out.appendByte((byte) 1);// voted
                    out.appendLong(payload.value);
                    out.appendString(payload.locInfo);
                } else out.appendByte((byte) 255); // skipped
            } else {
                PollVotePayloadInputText payload = (PollVotePayloadInputText) answer.toPayload(null, syncLocInfo);
                if (payload.hasValue) {
                    out.appendByte((byte) 1);// voted
                    out.appendString(payload.value);
                    out.appendString(payload.locInfo);
                } else out.appendByte((byte) 255); // skipped
            }
        }

        return true;
    }

    /**
     * Has no methods; the callbacks cast the listener to PollUploadTask.
     */
    public interface PollSendListener {
    }
}
