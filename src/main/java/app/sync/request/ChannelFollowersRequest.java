/*
 * Sends only the channel id, which is also the progress id, so two follower fetches for the same
 * channel share one RpcKey.
 */
package app.sync.request;

import android.content.Intent;

import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

/**
 * Fetches the followers of a channel to list them; the answer goes to the "v1/channelGetFollowers"
 * handler, which finds the channel under "SyncId".
 */
public class ChannelFollowersRequest extends Rpc.RpcBase {
    public final Token channelId;

    public ChannelFollowersRequest(long rpcId, Token channelId) {
        super(rpcId, "v1/channelGetFollowers", String.valueOf(channelId));
        this.channelId = channelId;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        output.appendId(this.channelId);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        // Same call name as ChannelFollowersSyncRequest, but here the channel goes under "SyncId"
        // instead of "ChatId".
        ActivityLauncher.putEncodedUserExtra(intent, "SyncId", this.channelId);
    }
}
