/*
 * Asks the server to remove the current user from a group. It sends the group id and exposes it as
 * the ContactId extra.
 */
package app.sync.request;

import android.content.Intent;

import app.binary.PacketBuilder;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

public class GroupExitRpc extends Rpc {
    public final Token groupId;

    public GroupExitRpc(long rpcId, Token groupId) {
        // Unlike String.valueOf, toString() requires a non-null group id and throws otherwise.
        super(rpcId, "v1/groupExit", groupId.toString());
        this.groupId = groupId;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        ((PacketBuilder) output).appendId(this.groupId);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUserExtra(intent, "ContactId", this.groupId);
    }
}
