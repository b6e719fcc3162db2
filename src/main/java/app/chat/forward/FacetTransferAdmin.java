/*
 * Handles the admin-transfer reply. A false status is followed by an error code and a string list
 * shown through showEnterpriseError; a true status shows nothing.
 */
package app.chat.forward;

import android.content.Intent;

import app.binary.ByteReader;
import app.ui.util.ActivityLauncher;
import contact.DataInput;

public class FacetTransferAdmin extends ApiRequest {

    public FacetTransferAdmin() {
        super("v1/facetTransferAdmin");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        if (in != null) {
            ByteReader r = (ByteReader) in;
            // Null or empty replies are ignored, so no error appears.
            if (r.hasRemaining()) {
                boolean ok = r.readBoolean();
                if (!ok) {
                    ActivityLauncher.showEnterpriseError(r.readInt(), r.readStrings());
                }
            }
        }
    }
}
