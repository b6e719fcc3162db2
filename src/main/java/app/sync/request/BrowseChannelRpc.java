/*
 * Offline-capable request (it is RpcWritable) for browsing one channel with a query string. Its
 * body is the channel id followed by the query. Because it extends RpcBase, the response is filed
 * in the manager's response store rather than handled here.
 */
package app.sync.request;

import android.content.Intent;
import android.os.Bundle;

import app.binary.PacketBuilder;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

public class BrowseChannelRpc extends Rpc.RpcBase implements Rpc.RpcWritable {
    public final Bundle cellPath;
    public final Intent extras;
    public Token channelId;
    public String query;

    public BrowseChannelRpc(long rpcId, Token channelId, String query, Bundle cellPath, Intent extras) {
        // The progress id is the channel id as text, so browses of one channel with different
        // queries share a key.
        super(rpcId, "v1/browseChannel", String.valueOf(channelId));
        this.channelId = channelId;
        this.query = query;
        this.extras = extras;
        this.cellPath = cellPath;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        PacketBuilder builder = (PacketBuilder) output;
        builder.appendId(this.channelId);
        builder.appendString(this.query);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUserExtra(intent, "channelId", this.channelId);
        intent.putExtra("CellPath", this.cellPath);
        // Copied last, so any channelId or CellPath keys in the caller's intent overwrite the
        // values set just above.
        intent.putExtras(this.extras);
    }
}
