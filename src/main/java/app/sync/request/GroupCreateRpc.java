/*
 * Group-creation request that writes all settings in a fixed order. It reports the outcome only
 * through a groupCreated broadcast carrying the public flag: true on a response, false on send
 * failure, no internet or timeout.
 */
package app.sync.request;

import android.content.Intent;

import app.binary.PacketBuilder;
import app.sync2.SyncService;
import app.token.Token;
import contact.DataInput;
import contact.ProtocolMarker;

public class GroupCreateRpc extends Rpc {
    public final boolean isPublic;
    public final Token[] memberIds;
    public final boolean notify;
    public final String avatarUrl;
    public final String groupName;
    public final String inviteCode;
    public final String ownerId;
    public final String welcomeText;

    public GroupCreateRpc(long rpcId, String groupName, String avatarUrl, String ownerId, String inviteCode, boolean isPublic, String welcomeText, Token[] memberIds, boolean notify) {
        // The progress id is the group name, so two creations with the same name share one pending
        // key.
        super(rpcId, "v1/groupCreate", String.valueOf(groupName));
        this.groupName = groupName;
        this.avatarUrl = avatarUrl;
        this.ownerId = ownerId;
        this.inviteCode = inviteCode;
        this.isPublic = isPublic;
        this.welcomeText = welcomeText;
        this.memberIds = memberIds;
        this.notify = notify;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        // The server reads these fields positionally: four strings, a public byte, welcome text,
        // member ids and a notify byte. Reordering the calls breaks parsing.
        PacketBuilder builder = (PacketBuilder) output;
        builder.appendString(this.groupName);
        builder.appendString(this.avatarUrl);
        builder.appendString(this.ownerId);
        builder.appendString(this.inviteCode);
        // Booleans go out as a single byte, 1 for true and 0 for false.
        builder.appendByte((byte) (this.isPublic ? 1 : 0));
        builder.appendString(this.welcomeText);
        builder.appendIds(this.memberIds);
        builder.appendByte((byte) (this.notify ? 1 : 0));
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
    }

    /**
     * These handlers replace the base ones entirely, so failure is reported through reportResult
     * instead of a progress-end reason.
     */
    @Override
    public void onCouldNotSend() {
        reportResult();
    }

    @Override
    public void onNoInternet() {
        reportResult();
    }

    @Override
    public void onTimeout() {
        reportResult();
    }

    public final void reportResult() {
        SyncService.INSTANCE.loadTracker.broadcastGroupCreated(this.isPublic, false);
    }

    @Override
    public void onResponse(DataInput buffer) {
        SyncService.INSTANCE.loadTracker.broadcastGroupCreated(this.isPublic, true);
    }
}
