/*
 * Updates a privacy setting by writing its single byte. The third constructor argument is the
 * byte's decimal text, e.g. "5" for privacy 5 and "-3" for -3.
 */
package app.sync.request;

import contact.ProtocolMarker;
import app.binary.PacketBuilder;

public class SingleUpdatePrivacyRequest extends Rpc {
    public final byte privacy;

    public SingleUpdatePrivacyRequest(long rpcId, byte privacy) {
        super(rpcId, "v1/singleUpdatePrivacy", String.valueOf(privacy));
        this.privacy = privacy;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        ((PacketBuilder) marker).appendByte(this.privacy);
        return true;
    }
}
