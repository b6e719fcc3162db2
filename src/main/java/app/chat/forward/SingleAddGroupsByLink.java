/*
 * Forwards the reply to joining groups by link to the host screen, and on retry calls its retry.
 * Both paths need the screen to implement SingleAddGroupsListener, since neither cast is checked.
 */
package app.chat.forward;

import android.content.Intent;

import contact.DataInput;

public class SingleAddGroupsByLink extends ApiRequest {

    public SingleAddGroupsByLink() {
        super("v1/singleAddGroupsByLink");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        ((SingleAddGroupsListener) this.callback).deliver(this, i, in);
    }

    @Override
    public void onRetry() {
        ((SingleAddGroupsListener) this.callback).retry();
    }

    public interface SingleAddGroupsListener {
        void deliver(SingleAddGroupsByLink rpc, Intent i, DataInput in);

        void retry();
    }
}
