/*
 * Forwards the shared-polls reply to a host screen implementing MixSharedPollsListener, with this
 * request and the intent; other screens ignore it, and null data still goes through.
 */
package app.chat.forward;

import android.content.Intent;

import contact.DataInput;

public class MixSharedPollsGet extends ApiRequest {

    public MixSharedPollsGet() {
        super("v1/mixSharedPollsGet");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        if (this.callback instanceof MixSharedPollsListener) {
            ((MixSharedPollsListener) this.callback).deliver(this, i, in);
        }
    }

    public interface MixSharedPollsListener {
        void deliver(MixSharedPollsGet r, Intent i, DataInput in);
    }
}
