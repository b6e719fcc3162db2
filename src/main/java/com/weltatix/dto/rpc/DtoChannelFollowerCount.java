/*
 * Writes a channel follower count to a packet as one long. A named count field is added after it
 * when ActivityLauncher.jsonLogger.featureEnabled is set.
 */
package com.weltatix.dto.rpc;

import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.serialization.JsonEntity;
import app.binary.PacketBuilder;

public class DtoChannelFollowerCount extends JsonEntity
{
    public long count;

    /**
     * The argument is stored unchanged as count.
     */
    public DtoChannelFollowerCount(long memberCount) {
        this.count = memberCount;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker h)
    {
        PacketBuilder buff = (PacketBuilder) h;
        buff.appendLong(count);

        if(ActivityLauncher.jsonLogger.featureEnabled)
            buff.appendField("count", Long.valueOf(count));

        return buff;
    }
}
