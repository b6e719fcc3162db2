/*
 * Serves as the abstract base for system messages, whose type byte is fixed at 57; subclasses
 * supply only the system code and the chat token.
 */
package com.weltatix.dto.sig.messages;

import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.ProtocolMarker;

public abstract class DtoMsgSys extends DtoMsg {

    public final byte sysCode;
    public final Token chatId;

    public DtoMsgSys(byte code, Token chatId) {
        super((byte) 57);
        sysCode = code;
        this.chatId = chatId;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker BuilderIn) {
        ProtocolMarker pktBuilder = super.addTo(BuilderIn);
        PacketBuilder pkt = (PacketBuilder) pktBuilder;
        // After the inherited type byte, the order is system code and then chat id; debug output
        // shows the code as a raw number.
        pkt.appendByte(sysCode);
        pkt.appendId(chatId);

        if (ActivityLauncher.jsonLogger.debug) {
            pkt.appendField("systemCode", sysCode);
            pkt.appendField("chatId", chatId);
        }

        return pkt;
    }

    @Override
    public boolean isSysMsg() {
        return true;
    }
}
