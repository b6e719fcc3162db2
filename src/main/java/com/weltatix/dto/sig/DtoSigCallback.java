/*
 * Sends a callback under signal 106 made of a code string and a JSON object. addTo flattens the
 * object to its string form and then writes both values as strings.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.serialization.JsonObject;
import contact.ProtocolMarker;

public class DtoSigCallback extends DtoSig {
    public static DtoSigCallback create(String code, JsonObject payload) {
        DtoSigCallback dto = new DtoSigCallback();
        dto.code = code;
        dto.payload = payload;
        return dto;
    }
    @Override public byte getSignal() { return 106; } //='j'

    public String code;
    /**
     * This field hides the inherited EncodedBody payload. Inside this class the name means the
     * JsonObject, while getPayload and reset in DtoSig still work on the cached body.
     */
    public JsonObject payload;
    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        // payload has to be set before encoding, because toString() is called on it directly.
        String json = payload.toString();
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendString(code);
        builder.appendString(json);
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
            builder.appendField("code", code);
            builder.appendField("payload", json);
        }
        return marker;
    }
}
