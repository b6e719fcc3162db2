/*
 * Requests a deep link for a sync id. The id is sent, then the enabled flag as one byte, 1 for
 * true and 0 for false. The intent gets the id under "SyncId".
 */
package app.sync.request;

import android.content.Intent;

import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.binary.PacketBuilder;
import app.token.Token;

public class DeepLinkRequest extends Rpc.RpcBase implements Rpc.RpcWritable {
    public final boolean enabled;
    public final Token syncId;

    public DeepLinkRequest(long rpcId, Token syncId, boolean enabled) {
        // The third argument joins the id and the flag, e.g. "<id>/true".
        super(rpcId, "v1/getDeepLink", syncId + "/" + enabled);
        this.syncId = syncId;
        this.enabled = enabled;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(this.syncId);
        builder.appendByte((byte) (this.enabled ? 1 : 0));
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUserExtra(intent, "SyncId", this.syncId);
    }
}
