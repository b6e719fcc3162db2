/*
 * Asks to move facet admin from one id to another, writing the source id and then the target id.
 * The third constructor argument is the source id as text.
 */
package app.sync.request;

import contact.ProtocolMarker;
import app.binary.PacketBuilder;
import app.token.Token;

public class FacetTransferAdminRequest extends Rpc.RpcBase {
    public final Token fromId;
    public final Token toId;

    public FacetTransferAdminRequest(long rpcId, Token fromId, Token toId) {
        super(rpcId, "v1/facetTransferAdmin", String.valueOf(fromId));
        this.fromId = fromId;
        this.toId = toId;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(this.fromId);
        builder.appendId(this.toId);
        return true;
    }
}
