/*
 * Reply to an invitation request that carries a success flag and a remaining time. It is built
 * through create and written to a binary packet by addTo.
 */
package com.weltatix.dto.http.ent.membership;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.binary.PacketBuilder;
import app.serialization.JsonEntity;

public class DtoOutSendInvitation extends JsonEntity {
    public long remainingTime;
    public boolean result;

    public static DtoOutSendInvitation create(boolean res, long remainingTime) {
        DtoOutSendInvitation dtoOutInvite = new DtoOutSendInvitation();
        dtoOutInvite.result = res;
        dtoOutInvite.remainingTime = remainingTime;
        return dtoOutInvite;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker line) {
        PacketBuilder packetBuilder = (PacketBuilder) line;
        // The wire layout is one byte (1 for true, 0 for false) followed by the long, and readers
        // must take them in that order.
        packetBuilder.appendByte((byte)(result  ? 1 : 0));
        packetBuilder.appendLong(remainingTime);

        if(((DebugConfig) ActivityLauncher.jsonLogger).verbose){
            packetBuilder.appendField("result", result);
            packetBuilder.appendField("remainingTime", remainingTime);
        }
        return packetBuilder;
    }
}
