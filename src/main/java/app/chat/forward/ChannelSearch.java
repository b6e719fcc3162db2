/*
 * Forwards every channel search reply to the host screen, which must implement
 * ChannelSearchListener, since the cast is not checked first.
 */
package app.chat.forward;

import android.content.Intent;

import contact.DataInput;

public class ChannelSearch extends ApiRequest {

    public ChannelSearch() {
        super("v1/channelSearch");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        ((ChannelSearchListener) this.callback).deliver(this, i, in);
    }

    public interface ChannelSearchListener {
        void deliver(ChannelSearch r, Intent i, DataInput in);
    }
}
