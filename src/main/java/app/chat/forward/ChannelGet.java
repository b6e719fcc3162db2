/*
 * Forwards every channelGet reply to the host screen, which must implement ChannelGetListener or
 * the cast throws ClassCastException.
 */
package app.chat.forward;

import android.content.Intent;

import contact.DataInput;

public class ChannelGet extends ApiRequest {

    public ChannelGet() {
        super("v1/channelGet");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        ((ChannelGetListener) this.callback).deliver(this, i, in);
    }

    public interface ChannelGetListener {
        void deliver(ChannelGet request, Intent i, DataInput in);
    }
}
