/*
 * Sends one poll, converted with toLine, as a nested message, or passes null to appendMessage when
 * no poll is set. The same line is added as a pollLine field when
 * ActivityLauncher.jsonLogger.featureEnabled is set.
 */
package com.weltatix.dto.rpc;

import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.serialization.JsonEntity;
import app.binary.PacketBuilder;

import com.weltatix.dto.junk.DtoPoll;

public class DtoPollGet extends JsonEntity
{
    public DtoPoll poll;

    public DtoPollGet(DtoPoll poll) {
        this.poll = poll;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker h)
    {
        ProtocolMarker line = poll == null ? null : poll.toLine();

        ((PacketBuilder) h).appendMessage(line);
        if(ActivityLauncher.jsonLogger.featureEnabled) {
            ((PacketBuilder) h).appendField("pollLine", line);
        }

        return h;
    }
}
