/*
 * Writes the outcome of adding channels as one byte, 1 for true and 0 for false. A named status
 * field is added when ActivityLauncher.jsonLogger.featureEnabled is set.
 */
package com.weltatix.dto.rpc;

import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.serialization.JsonEntity;
import app.binary.PacketBuilder;

public class DtoSingleAddChannels extends JsonEntity
{
    public boolean status;

    public DtoSingleAddChannels(boolean status) {
        this.status = status;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker h)
    {
        ((PacketBuilder) h).appendByte((byte) ((status) ? 1 : 0));

        if(ActivityLauncher.jsonLogger.featureEnabled) {
            ((PacketBuilder) h).appendField("status", Boolean.valueOf(status));
        }

        return h;
    }
}
