/*
 * Serves as the base for queued message records. Every message starts with a one-byte type, which
 * addTo writes first and the DataInput constructor reads first, so subclasses call super before
 * handling their own fields. The kind checks all return false here, and subclasses such as
 * DtoMsgReceipt override the one that matches them.
 */
package com.weltatix.dto.sig.messages;

import app.ui.util.ActivityLauncher;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.serialization.JsonEntity;
import contact.DataInput;
import contact.ProtocolMarker;

public abstract class DtoMsg extends JsonEntity {

    public final byte messageType;

    public DtoMsg(byte msgType) {
        messageType = msgType;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker BuilderIn) {
        PacketBuilder pkt = (PacketBuilder) BuilderIn;
        pkt.appendByte(messageType);
        if (ActivityLauncher.jsonLogger.debug) {
            pkt.appendField("messageType", messageType);
        }
        return pkt;
    }

    public DtoMsg(DataInput bb) {
        // The cast requires the input to be a ByteReader; reading the type byte advances it to the
        // subclass fields.
        messageType = ((ByteReader) bb).readByte();
    }

    public boolean isMulticastChatMsg() {
        return false;
    }

    public boolean isUnicastChatMsg() {
        return false;
    }

    public boolean isReceiptMsg() {
        return false;
    }

    public boolean isSysMsg() {
        return false;
    }
}
