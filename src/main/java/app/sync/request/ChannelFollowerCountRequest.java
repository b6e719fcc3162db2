/*
 * Uses the channel id as both the request body and the progress id, and on completion puts the
 * channel and the Auto flag into the end broadcast for the screen that handles it.
 */
package app.sync.request;

import android.content.Intent;

import app.binary.PacketBuilder;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

/**
 * Asks how many followers a channel has; the answer is one long. A request the user did not start
 * fails silently.
 */
public class ChannelFollowerCountRequest extends Rpc.RpcBase {
    public final Token channelId;
    public final boolean userStarted;

    public ChannelFollowerCountRequest(long rpcId, Token channelId, boolean userStarted) {
        super(rpcId, "v1/channelGetFollowerCount", String.valueOf(channelId));
        this.channelId = channelId;
        this.userStarted = userStarted;
    }

    /**
     * Casts the marker to PacketBuilder, so it must be one; only the channel id is sent.
     */
    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        ((PacketBuilder) marker).appendId(this.channelId);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUserExtra(intent, "SyncId", this.channelId);
        // Auto is the inverse of userStarted, marking requests the user did not start.
        intent.putExtra("Auto", !this.userStarted);
    }
}
