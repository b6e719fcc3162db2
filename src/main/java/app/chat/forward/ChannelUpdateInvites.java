/*
 * Forwards the reply to updated channel invites to a host screen implementing
 * ChannelUpdateInvitesListener, with this request and the intent; other screens ignore it, and
 * null data still goes through.
 */
package app.chat.forward;

import android.content.Intent;

import contact.DataInput;

public class ChannelUpdateInvites extends ApiRequest {

    public ChannelUpdateInvites() {
        super("v1/channelUpdateInvites");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        if (this.callback instanceof ChannelUpdateInvitesListener) {
            ((ChannelUpdateInvitesListener) this.callback).deliver(this, i, in);
        }
    }

    public interface ChannelUpdateInvitesListener {
        void deliver(ChannelUpdateInvites request, Intent intent, DataInput in);
    }
}
