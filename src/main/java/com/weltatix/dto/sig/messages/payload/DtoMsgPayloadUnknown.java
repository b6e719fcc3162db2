/*
 * Keeps only the raw bytes; the type argument is accepted but not stored.
 */
package com.weltatix.dto.sig.messages.payload;

public class DtoMsgPayloadUnknown extends DtoMsgPayload {
    public DtoMsgPayloadUnknown(byte type, byte[] payload) {
        super(payload);
    }
}
