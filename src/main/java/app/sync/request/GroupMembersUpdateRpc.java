/*
 * Sends a group's new member list and an optional removed member. The intent carries the group and
 * removed ids.
 */
package app.sync.request;

import android.content.Intent;

import app.binary.PacketBuilder;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

public class GroupMembersUpdateRpc extends Rpc {
    public final Token groupId;
    public final Token[] memberIds;
    public final Token removedId;

    public GroupMembersUpdateRpc(long rpcId, Token groupId, Token[] memberIds, Token removedId) {
        // groupId must be non-null, because toString() is called on it for the progress key.
        super(rpcId, "v1/groupMembersUpdate", groupId.toString());
        this.groupId = groupId;
        this.memberIds = memberIds;
        this.removedId = removedId;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        PacketBuilder builder = (PacketBuilder) output;
        builder.appendId(this.groupId);
        builder.appendIds(this.memberIds);
        // The removed member is written as a one-element id list, or as a null list when there is
        // none.
        builder.appendIds(this.removedId == null ? null : new Token[]{this.removedId});
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUserExtra(intent, "ContactId", this.groupId);
        // The RemovedId extra is written with a null token when no member was removed.
        ActivityLauncher.putEncodedUserExtra(intent, "RemovedId", this.removedId);
    }
}
