/*
 * Sends a device id to v1/deviceUpdate. Only when the server replies with true does it record that
 * id through the poll store's setDetails.
 */
package app.sync.request;

import app.ui.util.ActivityLauncher;
import contact.DataInput;
import contact.ProtocolMarker;

public class DeviceUpdateRequest extends Rpc {

    public final String deviceId;

    public DeviceUpdateRequest(long id, String deviceId) {
        super(id, "v1/deviceUpdate", "v1/deviceUpdate");
        this.deviceId = deviceId;
    }

    @Override
    public boolean writeRequest(ProtocolMarker out) {
        out.appendString(deviceId);
        return true;
    }

    @Override
    public void onResponse(DataInput in) {
        // A null or empty response counts as no confirmation, and setDetails is not called.
        if (in != null && in.hasRemaining()) {
            if (in.readBoolean())
                ActivityLauncher.getPollStore().setDetails(deviceId);
        }
    }
}
