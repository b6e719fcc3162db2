/*
 * Asks the server to remove a member from a group by sending the group id and then the member id.
 * Both the progress key and the intent extra use the group id.
 */
package app.sync.request;

import android.content.Intent;

import app.binary.PacketBuilder;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

public class GroupAdminRemoveRpc extends Rpc {
    public final Token groupId;
    public final Token memberId;

    public GroupAdminRemoveRpc(long rpcId, Token groupId, Token memberId) {
        // String.valueOf accepts a null group id and yields the key "null".
        super(rpcId, "v1/groupAdminRemove", String.valueOf(groupId));
        this.groupId = groupId;
        this.memberId = memberId;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        PacketBuilder builder = (PacketBuilder) output;
        builder.appendId(this.groupId);
        builder.appendId(this.memberId);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUserExtra(intent, "ContactId", groupId);
    }
}
