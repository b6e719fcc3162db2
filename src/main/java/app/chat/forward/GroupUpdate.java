/*
 * Forwards the group update reply to a host screen implementing GroupUpdateListener, with this
 * request and the intent; other screens ignore it, and null data still goes through.
 */
package app.chat.forward;

import android.content.Intent;

import contact.DataInput;

public class GroupUpdate extends ApiRequest {

    public GroupUpdate() {
        super("v1/groupUpdate");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        if (this.callback instanceof GroupUpdateListener) {
            ((GroupUpdateListener) this.callback).deliver(this, i, in);
        }
    }

    public interface GroupUpdateListener {
        void deliver(GroupUpdate request, Intent intent, DataInput in);
    }
}
