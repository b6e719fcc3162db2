/*
 * Unlike the other requests here it extends Rpc directly and casts the marker to PacketBuilder,
 * writing the group id, the field byte and the value in that order.
 */
package app.sync.request;

import android.content.Intent;

import app.binary.PacketBuilder;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

/**
 * Sets one value of a group or channel on the server: 11 name, 12 description, 13 photo, 14 the
 * settings key. The field is the progress id, so a screen can tell which value is on its way.
 */
public class GroupUpdateRequest extends Rpc {
    public final Token groupId;
    public final byte field;
    public final String value;

    public GroupUpdateRequest(long rpcId, Token groupId, byte field, String value) {
        // The progress id is the field alone, e.g. "12" for a description, so the group is not
        // part of the key; the group travels only as "ContactId" in the end broadcast.
        super(rpcId, "v1/groupUpdate", String.valueOf(field));
        this.groupId = groupId;
        this.field = field;
        this.value = value;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(this.groupId);
        builder.appendByte(this.field);
        builder.appendString(this.value);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUserExtra(intent, "ContactId", this.groupId);
    }
}
