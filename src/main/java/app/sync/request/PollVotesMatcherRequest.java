/*
 * Asks v1/pollGetVotesMatcherAll for a user's votes across a list of poll ids. The body carries
 * the user id and the poll ids, and only the poll ids go into the intent.
 */
package app.sync.request;

import android.content.Intent;

import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

import java.util.Arrays;

public class PollVotesMatcherRequest extends Rpc.RpcBase implements Rpc.RpcWritable {

    public final Token[] pollIds;
    public final Token userId;

    public PollVotesMatcherRequest(long id, Token userId, Token[] pollIdFilter) {
        // Arrays.toString makes the key depend on the ids and their order. For example, user U
        // with polls A and B gives "U/[A, B]", and a null filter gives "U/null".
        super(id, "v1/pollGetVotesMatcherAll", userId + "/" + Arrays.toString(pollIdFilter));
        this.pollIds = pollIdFilter;
        this.userId = userId;
    }

    @Override
    public boolean writeRequest(ProtocolMarker out) {
        out.appendId(userId);
        out.appendIds(pollIds);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUsersExtra(intent, "PollIds", pollIds);
    }
}
