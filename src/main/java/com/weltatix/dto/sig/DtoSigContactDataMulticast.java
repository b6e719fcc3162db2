/*
 * Multicast variant of contact data. After the common fields it appends the creator id, the
 * creation time, a config string and the admin ids, which go through appendIds.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.ProtocolMarker;

public class DtoSigContactDataMulticast extends DtoSigContactData {
    public Token createdBy; //UserId of the creator
    public long creationDate;
    public String config;
    public Token[] adminIds;
    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        // Common fields go first; this variant's fields follow in the order creator, time, config,
        // admin ids.
        super.addTo(marker); //<< DtoSigContactData >> Super
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(createdBy);
        builder.appendLong(creationDate);
        builder.appendString(config);
        builder.appendIds(adminIds);
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
            builder.appendField("createdBy", createdBy);
            builder.appendField("creationDate", creationDate);
            builder.appendField("config", config);
            // The debug copy logs the whole admin id array.
            builder.appendField("adminIds", adminIds);
        }
        return marker;
    }
}
