/*
 * Adds members under a group admin. The admin id is written first, then the member ids as one
 * array field. The intent gets the admin id under "ContactId".
 */
package app.sync.request;

import android.content.Intent;

import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.binary.PacketBuilder;
import app.token.Token;

public class GroupAdminAddRequest extends Rpc {
    public final Token adminId;
    public final Token[] memberIds;

    public GroupAdminAddRequest(long rpcId, Token adminId, Token[] memberIds) {
        super(rpcId, "v1/groupAdminAdd", String.valueOf(adminId));
        this.adminId = adminId;
        this.memberIds = memberIds;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(this.adminId);
        // All members go in a single array field after the one admin id, so the packet has exactly
        // two fields.
        builder.appendIds(this.memberIds);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUserExtra(intent, "ContactId", this.adminId);
    }
}
