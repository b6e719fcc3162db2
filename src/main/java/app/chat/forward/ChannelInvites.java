/*
 * Forwards the channel-invites reply to a host screen implementing ChannelInvitesListener; other
 * screens ignore it. Null data is passed through unchanged.
 */
package app.chat.forward;

import android.content.Intent;

import contact.DataInput;

public class ChannelInvites extends ApiRequest {

    public ChannelInvites() {
        super("v1/channelGetInvites");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        if (this.callback instanceof ChannelInvitesListener) {
            ((ChannelInvitesListener) this.callback).deliver(this, i, in);
        }
    }

    public interface ChannelInvitesListener {
        void deliver(ChannelInvites i, Intent intent, DataInput in);
    }
}
