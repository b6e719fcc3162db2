/*
 * Result of matching a single contact's poll votes, written as one token and one flag byte per
 * matchMap entry; toLine does not write titleMap.
 */
package com.weltatix.dto.http.web.poll;

import app.serialization.JsonEntity;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.ProtocolMarker;

import java.util.Map;

public class DtoPollVotesMatcherSingleResult extends JsonEntity {
    public final Map<Token, Boolean> matchMap;
    public final Map<Token, String> titleMap;

    public DtoPollVotesMatcherSingleResult(Map<Token, String> titleMap,
                                           Map<Token, Boolean> matchMap) {
        this.matchMap = matchMap;
        this.titleMap = titleMap;
    }

    @Override
    public ProtocolMarker toLine() {
        PacketBuilder packetBuilder = new PacketBuilder();
        // No count is written, and a null map yields an empty packet. Entries go out in the map's
        // iteration order, and a null Boolean value throws NullPointerException on unboxing.
        if (matchMap != null) {
            for (Map.Entry<Token, Boolean> entry : matchMap.entrySet()) {
                packetBuilder.appendId(entry.getKey());
                packetBuilder.appendByte((byte) (entry.getValue() ? 1 : 0));
            }
        }
        return packetBuilder;
    }
}
