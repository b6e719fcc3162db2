/*
 * Checks whether a poll exists between a user and another id, for a PollUploadTask passed in as a
 * PollTarget. The reply gives two booleans, read in order as forward and then hasPoll. hasPoll
 * sets the task's resumable flag, and forward picks one of the two paths below. A send failure, no
 * network and a timeout all abort the task's polling.
 */
package app.sync.request;

import app.sync2.SyncService;
import app.sync.task2.PollCleanupRunnable;
import app.sync.task2.PollUploadTask;
import contact.DataInput;
import contact.ProtocolMarker;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.token.Token;

public class PollHasRequest extends Rpc implements Rpc.RpcWritable {
    public final Token otherId;
    public final PollTarget uploadTask;
    public final Token userId;

    public PollHasRequest(long rpcId, Token userId, Token otherId, PollTarget task) {
        super(rpcId, "v1/pollHas2", String.valueOf(userId));
        this.userId = userId;
        this.otherId = otherId;
        this.uploadTask = task;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(this.userId);
        builder.appendId(this.otherId);
        return true;
    }

    @Override
    public void onResponse(DataInput dataInput) {
        ByteReader reader = (ByteReader) dataInput;
        // The read order is fixed: forward comes first and hasPoll second. Swapping them would mix
        // up the two flags.
        boolean forward = reader.readBoolean();
        boolean hasPoll = reader.readBoolean();
        // Every PollTarget given to this request must be a PollUploadTask, or this cast, and the
        // ones in the failure callbacks, throw ClassCastException.
        PollUploadTask task = (PollUploadTask) this.uploadTask;
        task.resumable = hasPoll;
        // Forwarding stops the task running and posts cleanup to the sync service; otherwise the
        // check is skipped and the task is submitted again to upload the poll.
        if (forward) {
            task.running = false;
            // running is cleared before cleanup is posted, so the task counts as stopped by the
            // time the cleanup runs.
            SyncService.postNormal("TaskPollUpload.doForward", new PollCleanupRunnable(task));
        } else {
            task.skipUpload = true;
            task.submit();
        }
    }

    /**
     * All three failure callbacks end the same way, through abortPolling, so none of them
     * resubmits the task.
     */
    @Override
    public void onCouldNotSend() {
        ((PollUploadTask) this.uploadTask).abortPolling();
    }

    @Override
    public void onNoInternet() {
        ((PollUploadTask) this.uploadTask).abortPolling();
    }

    @Override
    public void onTimeout() {
        ((PollUploadTask) this.uploadTask).abortPolling();
    }

    // Implemented by the poll upload task that receives the result
    public interface PollTarget {
    }
}
