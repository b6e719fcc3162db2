/*
 * Joins groups by link, writing the link as one string field. The third constructor argument is
 * the link as text, or "null" when it is null.
 */
package app.sync.request;

import contact.ProtocolMarker;
import app.binary.PacketBuilder;

public class SingleAddGroupsByLinkRequest extends Rpc.RpcBase {
    public final String link;

    public SingleAddGroupsByLinkRequest(long rpcId, String link) {
        super(rpcId, "v1/singleAddGroupsByLink", String.valueOf(link));
        this.link = link;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        ((PacketBuilder) marker).appendString(this.link);
        return true;
    }
}
