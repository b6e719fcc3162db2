/*
 * Keeps only the raw poll-vote bytes and parses nothing.
 */
package com.weltatix.dto.sig.messages.payload;

public class DtoMsgPayloadPollVote extends DtoMsgPayload {

    public DtoMsgPayloadPollVote(byte[] payload) {
        super(payload);
    }

}
