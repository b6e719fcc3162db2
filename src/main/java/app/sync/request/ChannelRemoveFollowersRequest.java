/*
 * Sends the channel id followed by the follower ids; the progress id is the channel alone, so the
 * followers being removed appear neither in the key nor in the end broadcast.
 */
package app.sync.request;

import android.content.Intent;

import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

/**
 * Removes followers from a channel; the answer goes to the "v1/channelRemoveFollowers" handler
 * of the screen that asked.
 */
public class ChannelRemoveFollowersRequest extends Rpc.RpcBase {
    public final Token channelId;
    public final Token[] followerIds;

    public ChannelRemoveFollowersRequest(long rpcId, Token channelId, Token[] followerIds) {
        super(rpcId, "v1/channelRemoveFollowers", String.valueOf(channelId));
        this.channelId = channelId;
        this.followerIds = followerIds;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        output.appendId(this.channelId);
        // The follower list always follows the channel id in the packet.
        output.appendIds(this.followerIds);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUserExtra(intent, "SyncId", this.channelId);
    }
}
