/*
 * Tells the host screen an update finished, passing only the intent; the reply data is not used.
 * The empty markWorking also skips the pending check and the debug toast.
 */
package app.chat.forward;

import android.content.Intent;

import contact.DataInput;

public class SingleUpdate extends ApiRequest {

    public SingleUpdate() {
        super("v1/singleUpdate");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        ((SingleUpdateListener) this.callback).deliver(i);
    }

    // No progress indicator for this request
    @Override
    public void markWorking(String tag) {}

    public interface SingleUpdateListener {
        void deliver(Intent i);
    }
}
