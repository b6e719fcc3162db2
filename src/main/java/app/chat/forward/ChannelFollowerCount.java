/*
 * Fetches a channel's follower count and forwards a non-null reply, or a retry, to a host screen
 * implementing ChannelFollowerCountListener.
 */
package app.chat.forward;

import android.content.Intent;

import contact.DataInput;

public class ChannelFollowerCount extends ApiRequest {

    public ChannelFollowerCount() {
        super("v1/channelGetFollowerCount");
    }

    @Override
    public void handle(Intent i, DataInput input) {
        // A null reply is dropped here, while onRetry still reaches the screen without needing any
        // data.
        if (input != null && (this.callback instanceof ChannelFollowerCountListener)) {
            ((ChannelFollowerCountListener) this.callback).deliver(this, i, input);
        }
    }

    @Override
    public void onRetry() {
        if (this.callback instanceof ChannelFollowerCountListener) {
            ((ChannelFollowerCountListener) this.callback).retry();
        }
    }

    public interface ChannelFollowerCountListener {
        void deliver(ChannelFollowerCount request, Intent i, DataInput in);

        void retry();
    }
}
