/*
 * Requests a preview for a link, sending the link as one string field. The link itself is also the
 * third constructor argument.
 */
package app.sync.request;

import contact.ProtocolMarker;
import app.binary.PacketBuilder;

public class PreviewByLinkRequest extends Rpc.RpcBase {
    public final String link;

    public PreviewByLinkRequest(long rpcId, String link) {
        super(rpcId, "v1/getPreviewByLink", link);
        this.link = link;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        ((PacketBuilder) marker).appendString(this.link);
        return true;
    }
}
