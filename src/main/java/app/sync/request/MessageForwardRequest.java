/*
 * Sends chat, target, post, post type, location and keys in a fixed order, and keys progress by
 * target and post, so forwards of one post to different chats are tracked apart. At the end it
 * copies the share intent's extras into the broadcast before adding its own ids.
 */
package app.sync.request;

import android.content.Intent;

import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

/**
 * Forwards a post to a chat in the enterprise's name. The share intent describes the forwarded
 * message (its chat, device, id and title); the "v1/messageForward" handler reads those back along
 * with the target under "SyncId" and the post under "PollId".
 */
public class MessageForwardRequest extends Rpc.RpcBase {
    public final Token chatId;
    public final Token target;
    public final Token pollId;
    public final byte pollType;
    public final String location;
    public final Token keys;
    public final Intent shareIntent;

    public MessageForwardRequest(long rpcId, Token chatId, Token target, Token pollId, byte pollType,
                                 String location, Token keys, Intent shareIntent) {
        super(rpcId, "v1/messageForward", target + "_" + pollId);
        this.chatId = chatId;
        this.target = target;
        this.pollId = pollId;
        this.pollType = pollType;
        this.location = location;
        this.keys = keys;
        this.shareIntent = shareIntent;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        output.appendId(this.chatId);
        output.appendId(this.target);
        output.appendId(this.pollId);
        output.appendByte(this.pollType);
        output.appendString(this.location);
        output.appendId(this.keys);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        // A null share intent, or one with no extras, adds nothing; the broadcast then carries
        // only the target and the post.
        if (this.shareIntent != null && this.shareIntent.getExtras() != null) {
            intent.putExtras(this.shareIntent.getExtras());
        }
        // Written after the copied extras, so these two keys win over any same-named keys from the
        // share intent.
        ActivityLauncher.putEncodedUserExtra(intent, "SyncId", this.target);
        ActivityLauncher.putEncodedUserExtra(intent, "PollId", this.pollId);
    }
}
