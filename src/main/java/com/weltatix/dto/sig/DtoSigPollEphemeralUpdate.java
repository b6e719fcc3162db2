/*
 * Signal 104, pushing a short-lived poll progress update: the poll id, an optional percentage and
 * a time delta in milliseconds, written in that order.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.ProtocolMarker;

/**Push about the highly ephemeral updates - specially for the polling progress
 */
public class DtoSigPollEphemeralUpdate extends DtoSig {
    public static DtoSigPollEphemeralUpdate create(Token pollId, Integer percentage, long deltaMillis)  {
        DtoSigPollEphemeralUpdate dto = new DtoSigPollEphemeralUpdate();
        dto.pollId = pollId;
        dto.percentage = percentage;
        dto.deltaTime = deltaMillis;
        return dto;
    }
    @Override public byte getSignal() { return 104; } // 'h'

    public Token pollId;
    /**
     * Boxed so the percentage can be absent.
     */
    public Integer percentage;
    public long deltaTime;
    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(pollId);
        // The percentage is sent as a string, so a missing value goes out as a null string rather
        // than a number; 42 is written as "42".
        String percentageStr = (percentage == null ? null : String.valueOf(percentage));
        builder.appendString(percentageStr);
        builder.appendLong(deltaTime);
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
            // Because the debug branch calls pollId.toString(), it needs pollId to be set.
            builder.appendField("pollId", pollId.toString());
            builder.appendField("percentage", percentage);
            builder.appendField("deltaTime", deltaTime);
        }
        return marker;
    }

}
