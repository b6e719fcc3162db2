/*
 * Sends a poll id to v1/pollBegin. On any response, it marks that poll completed in the completion
 * cache.
 */
package app.sync.request;

import app.sync2.SyncService;
import app.token.Token;
import contact.DataInput;
import contact.ProtocolMarker;

public class PollBeginRequest extends Rpc {

    public final Token pollId;

    public PollBeginRequest(long id, Token pollId) {
        super(id, "v1/pollBegin", String.valueOf(pollId));
        this.pollId = pollId;
    }

    @Override
    public boolean writeRequest(ProtocolMarker out) {
        out.appendId(pollId);
        return true;
    }

    @Override
    public void onResponse(DataInput in) {
        // The response content is never read; even a null or empty reply marks the poll completed.
        SyncService.INSTANCE.cacheManager.completionCache.markCompleted(pollId);
    }
}
