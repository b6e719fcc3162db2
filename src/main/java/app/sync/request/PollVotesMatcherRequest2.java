/*
 * Requests poll vote matches for one user and contact against an array of user ids. It writes the
 * user id, the contact id and then the id array. The intent gets the contact id under "ContactId".
 */
package app.sync.request;

import android.content.Intent;

import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.binary.PacketBuilder;
import app.token.Token;

import java.util.Arrays;

public class PollVotesMatcherRequest2 extends Rpc.RpcBase implements Rpc.RpcWritable {
    public Token contactId;
    public Token userId;
    public Token[] userIds;

    public PollVotesMatcherRequest2(long rpcId, Token userId, Token contactId, Token[] userIds) {
        // Arrays.toString renders the array as "[a, b]", or as "null" for a null array. So a user
        // u, contact c and ids a and b give "u/c/[a, b]".
        super(rpcId, "v1/pollGetVotesMatcherSingle", userId + "/" + contactId + "/" + Arrays.toString(userIds));
        this.userId = userId;
        this.contactId = contactId;
        this.userIds = userIds;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(this.userId);
        builder.appendId(this.contactId);
        builder.appendIds(this.userIds);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUserExtra(intent, "ContactId", this.contactId);
    }
}
