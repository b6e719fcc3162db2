/*
 * Handles the facet exit reply. A false status is followed by an error code and a string list,
 * which go to showEnterpriseError; success shows nothing.
 */
package app.chat.forward;

import android.content.Intent;

import app.binary.ByteReader;
import app.ui.util.ActivityLauncher;
import contact.DataInput;

public class FacetExit extends ApiRequest {

    public FacetExit() {
        super("v1/facetExit");
    }

    @Override
    public void handle(Intent intent, DataInput in) {
        if (in != null) {
            ByteReader r = (ByteReader) in;
            // Null or empty replies are ignored.
            if (r.hasRemaining()) {
                boolean ok = r.readBoolean();
                if (!ok) {
                    ActivityLauncher.showEnterpriseError(r.readInt(), r.readStrings());
                }
            }
        }
    }
}
