/*
 * Sends the channel id, which also serves as the progress id, and reports the channel under
 * "ChatId" plus the Auto flag in the end broadcast.
 */
package app.sync.request;

import android.content.Intent;

import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

/**
 * Fetches one channel's card; the answer is parked for the "v1/channelGet" handler of the screen
 * that asked. A request the user did not start fails silently.
 */
public class ChannelGetRequest extends Rpc.RpcBase {
    public final Token channelId;
    public final boolean userStarted;

    public ChannelGetRequest(long rpcId, Token channelId) {
        // The short constructor treats the request as user-started, so Auto ends up false.
        this(rpcId, channelId, true);
    }

    public ChannelGetRequest(long rpcId, Token channelId, boolean userStarted) {
        super(rpcId, "v1/channelGet", String.valueOf(channelId));
        this.channelId = channelId;
        this.userStarted = userStarted;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        output.appendId(this.channelId);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUserExtra(intent, "ChatId", this.channelId);
        // Auto is true only for requests the user did not start.
        intent.putExtra("Auto", !this.userStarted);
    }
}
