/*
 * Uses the same call as ChannelFollowersRequest but keys progress by chat and post, so fetches for
 * different posts of one channel are tracked separately.
 */
package app.sync.request;

import android.content.Intent;

import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

/**
 * Fetches the followers of a channel to pick whom a post is sent to; the "v1/channelGetFollowers"
 * handler finds the channel under "ChatId" and the post under "EvraLioId".
 */
public class ChannelFollowersSyncRequest extends Rpc.RpcBase {
    public final Token chatId;
    public final Token postId;

    public ChannelFollowersSyncRequest(long rpcId, Token chatId, Token postId) {
        super(rpcId, "v1/channelGetFollowers", chatId + "_" + postId);
        this.chatId = chatId;
        this.postId = postId;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        // The post id is not sent; it travels only in the broadcast extras.
        output.appendId(this.chatId);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUserExtra(intent, "ChatId", this.chatId);
        ActivityLauncher.putEncodedUserExtra(intent, "EvraLioId", this.postId);
    }
}
