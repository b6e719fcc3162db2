/*
 * Gives each signal DTO a cached encoded body. getPayload builds an EncodedBody tagged with the
 * subclass's signal byte. The body comes from toLine() for BINARY and from toJson() for any other
 * format, and the cached body is reused until another format is asked for or reset() drops it.
 */
package com.weltatix.dto.sig;

import app.message.EncodedBody;
import app.message.PayloadFormat;
import app.serialization.JsonEntity;

public abstract class DtoSig extends JsonEntity {
    public transient PayloadFormat payloadProtocolVer;
    public abstract byte getSignal();
    /*****************************************************************************/
    public transient EncodedBody payload;
    private EncodedBody createPayload(PayloadFormat format) {
        byte signal = getSignal();
        // === Binary ====
        if (PayloadFormat.BINARY == format) {
            return new EncodedBody(signal, toLine());
        }
        // === Json ====
        String json = toJson();
        return new EncodedBody(signal, json);
    }
    public EncodedBody getPayload(PayloadFormat format) {
        // Rebuilds when nothing is cached or when the format differs from the last one, so asking
        // for BINARY twice encodes only once.
        if (payload == null || format != payloadProtocolVer) {
            payloadProtocolVer = format;
            payload = createPayload(format);
        }
        return payload;
    }
    /**
     * Call this after changing fields; otherwise getPayload keeps returning the body built from
     * the old values.
     */
    public DtoSig reset() {
        payload = null;
        return this;
    }
}
