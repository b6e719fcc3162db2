/*
 * Requests a page of a poll's votes from v1/pollGetVotesBrowser. Before sending, it asks the poll
 * store to fetch the poll. The body carries user, poll, index list, cursor, an embedded message,
 * voter and a grouping flag. View type, view name and index list are passed on as intent extras.
 */
package app.sync.request;

import android.content.Intent;

import app.sync2.SyncService;
import app.table.spec.LayoutKind;
import app.token.Token;
import contact.ProtocolMarker;

import java.util.Arrays;

public class PollVotesBrowserRequest extends Rpc.RpcBase implements Rpc.RpcWritable {

    public final int[] indexList;
    public final Token userId;
    public final Token pollId;
    public final long cursor;
    public final ProtocolMarker sink;
    public final LayoutKind viewType;
    public final String viewName;
    public final Token voterId;
    public final boolean groupVotes;

    /**
     * As an example of the key, poll P with indexes [1, 3], cursor 0 and a null voter gives "P/[1,
     * 3]/0/null". userId, sink and groupVotes are not part of the key.
     */
    public PollVotesBrowserRequest(long id, Token userId, Token pollId, int[] indexList, long cursor, ProtocolMarker sink, LayoutKind viewType, String viewName, Token voterId, boolean groupVotes) {
        // Keyed by poll, index list, cursor and voter.
        super(id, "v1/pollGetVotesBrowser", pollId + "/" + Arrays.toString(indexList) + "/" + cursor + "/" + voterId);
        this.userId = userId;
        this.pollId = pollId;
        this.indexList = indexList;
        this.cursor = cursor;
        this.sink = sink;
        this.viewType = viewType;
        this.viewName = viewName;
        this.voterId = voterId;
        this.groupVotes = groupVotes;
    }

    @Override
    public boolean writeRequest(ProtocolMarker out) {
        out.appendId(userId);
        out.appendId(pollId);
        out.appendIntArray(indexList);
        out.appendLong(cursor);
        // The sink marker is embedded as a nested message between the cursor and the voter id.
        out.appendMessage(sink);
        out.appendId(voterId);
        out.appendByte(groupVotes ? (byte) 1 : 0);
        return true;
    }

    @Override
    public void sendRequest(ProtocolMarker wr) {
        // fetch runs before the base send, so the poll lookup starts before this request goes out.
        SyncService.INSTANCE.dbPollCentral.fetch(pollId);
        super.sendRequest(wr);
    }

    @Override
    public void putExtras(Intent intent) {
        // Only the view settings and index list go into the intent; the poll and voter ids do not.
        intent.putExtra("ArgReportViewType", viewType);
        intent.putExtra("ArgReportViewName", viewName);
        intent.putExtra("IndexList", indexList);
    }
}
