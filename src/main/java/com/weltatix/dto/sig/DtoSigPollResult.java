/*
 * Signal 80, carrying a poll's id and type byte and, when present, its statistics, which PollStats
 * writes onto the same packet builder.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.poll.vote.PollStats;
import app.token.Token;
import contact.ProtocolMarker;

public class DtoSigPollResult extends DtoSig {
    public static DtoSigPollResult create(Token pollId, byte pollType, PollStats pollResult) {
        DtoSigPollResult dto = new DtoSigPollResult();
        dto.pollId = pollId;
        dto.pollType = pollType;
        dto.pollResult = pollResult;
        return dto;
    }
    @Override public byte getSignal() { return 80; }

    public Token pollId;
    public byte pollType;
    public PollStats pollResult;
    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(pollId);
        builder.appendByte(pollType);
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
            builder.appendField("pollId", pollId);
            builder.appendField("pollType", pollType);
        }
        // Without statistics the packet ends after the type byte. With them, whatever follows the
        // type byte is written by PollStats.write, so this class does not set that layout.
        if (pollResult != null) {
            pollResult.write(builder);
        }
        return marker;
    }

}
