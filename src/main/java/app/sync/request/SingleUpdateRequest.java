/*
 * Sends an update of a string value under a privacy byte, writing the byte and then the string.
 * The auto flag is never written to the packet and travels only as the "Auto" intent extra.
 */
package app.sync.request;

import android.content.Intent;

import contact.ProtocolMarker;
import app.binary.PacketBuilder;

public class SingleUpdateRequest extends Rpc {
    public final boolean auto;
    public final byte privacy;
    public final String value;

    public SingleUpdateRequest(long rpcId, byte privacy, String value, boolean auto) {
        super(rpcId, "v1/singleUpdate", String.valueOf(privacy));
        this.privacy = privacy;
        this.value = value;
        this.auto = auto;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendByte(this.privacy);
        builder.appendString(this.value);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        intent.putExtra("Auto", auto);
    }
}
