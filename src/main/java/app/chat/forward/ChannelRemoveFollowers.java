/*
 * Forwards the reply from removing channel followers to a host screen implementing
 * ChannelRemoveListener, with this request, the intent and the raw data; other screens get
 * nothing.
 */
package app.chat.forward;

import android.content.Intent;

import contact.DataInput;

public class ChannelRemoveFollowers extends ApiRequest {

    public ChannelRemoveFollowers() {
        super("v1/channelRemoveFollowers");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        if (this.callback instanceof ChannelRemoveListener) {
            ((ChannelRemoveListener) this.callback).deliver(this, i, in);
        }
    }

    public interface ChannelRemoveListener {
        void deliver(ChannelRemoveFollowers request, Intent intent, DataInput in);
    }
}
