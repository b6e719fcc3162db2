/*
 * Signals authorization under signal 71 with one flag that says whether an upgrade is advised.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import contact.ProtocolMarker;

public class DtoSigAuthorized extends DtoSig {
    public static DtoSigAuthorized create(boolean upgradeAdvice) {
        DtoSigAuthorized dto = new DtoSigAuthorized();
        dto.upgradeAdvice = upgradeAdvice;
        return dto;
    }

    @Override public byte getSignal() { return 71; } //='G'

    public boolean upgradeAdvice;
    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        // The boolean is written as a single byte: 1 when upgradeAdvice is true, 0 when it is
        // false.
        builder.appendByte((byte) (upgradeAdvice ? 1 : 0));
        // Labelled debug copy, written only when the DebugConfig flag is set.
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
            builder.appendField("upgradeAdvice", upgradeAdvice);
        }
        return marker;
    }
}
