/*
 * Writes the ids of followers removed from a channel as one token array through appendIds. The
 * same array is added as a named singleIds field when ActivityLauncher.jsonLogger.featureEnabled
 * is set.
 */
package com.weltatix.dto.rpc;

import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.serialization.JsonEntity;
import app.binary.PacketBuilder;
import app.token.Token;

public class DtoOutChannelRemoveFollowers extends JsonEntity
{
    public final Token[] singleIds;

    public DtoOutChannelRemoveFollowers(Token[] singleIds) {
        this.singleIds = singleIds;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker h)
    {
        ((PacketBuilder) h).appendIds(singleIds);

        if(ActivityLauncher.jsonLogger.featureEnabled) {
            ((PacketBuilder) h).appendField("singleIds", singleIds);
        }

        return h;
    }
}
