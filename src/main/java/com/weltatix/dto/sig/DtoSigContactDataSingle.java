/*
 * Single-contact variant of contact data. After the common fields it writes the phone as an int
 * and a long, then the email string.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.model.ref.Version;
import contact.ProtocolMarker;

public class DtoSigContactDataSingle extends DtoSigContactData {
    //Phone Number details
    public Version phoneNumber;
    public String emailId;
    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        super.addTo(marker); //<< DtoSigContactData >> Super
        // A null phoneNumber is written as 0 and 0, which keeps the field layout fixed. A Version
        // with major 1 and minor 5550100 goes out as int 1 followed by long 5550100.
        int    cc = phoneNumber == null? 0 : phoneNumber.major;
        long   ph = phoneNumber == null? 0 : phoneNumber.minor;
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendInt(cc);
        builder.appendLong(ph);
        builder.appendString(emailId);
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
            builder.appendField("countryCode", cc);
            builder.appendField("nationalNumber", ph);
            builder.appendField("emailId", emailId);
        }
        return marker;
    }
}
