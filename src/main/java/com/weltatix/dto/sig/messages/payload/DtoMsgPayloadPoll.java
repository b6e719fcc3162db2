/*
 * Parses a poll reference as version, poll type and poll id token. Its fields are not final,
 * unlike the other payloads, so they can be changed after parsing.
 */
package com.weltatix.dto.sig.messages.payload;

import app.binary.ByteReader;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

public class DtoMsgPayloadPoll extends DtoMsgPayload {
    public byte version;
    public byte pollType;
    public Token pollId;

    public DtoMsgPayloadPoll(byte[] payload) {
        super(payload);
        ByteReader buf = ActivityLauncher.readBuffer(payload);
        version = buf.readByte();
        pollType = buf.readByte();
        pollId = Token.parseToken(buf);
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker pm) {
        return pm.appendByte(version)
                .appendByte(pollType)
                .appendId(pollId);
    }
}
