/*
 * Serializes one page of drained queue messages under signal byte 84. The constructor captures the
 * page bounds, a remaining count and the message list. addTo writes pageTop, then remaining, then
 * each message's own encoding in list order. When the JSON logger's debug flag is set, readable
 * named fields are added next to the binary values.
 */
package com.weltatix.dto.sig;

import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import contact.ProtocolMarker;

import com.weltatix.dto.sig.messages.DtoMsg;

import java.util.List;

public class DtoSigSingleQueueDrain extends DtoSig {

    public final long pageTop;
    public final long pageBottom;
    public final long remaining;

    public final List<DtoMsg> messages;

    public DtoSigSingleQueueDrain(long pageTop, long pageBottom, long gt, List<DtoMsg> messages) {
        this.pageTop = pageTop;
        this.pageBottom = pageBottom;
        remaining = gt;
        this.messages = messages;
    }

    @Override
    public byte getSignal() {
        return 84;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker BuilderIn) {
        PacketBuilder pkt = (PacketBuilder) BuilderIn;

        pkt.appendLong(pageTop);
        pkt.appendLong(remaining);
        if (ActivityLauncher.jsonLogger.debug) {
            pkt.appendField("pageTop", pageTop);
            pkt.appendField("remaining", remaining);
        }
        // A null list writes no messages at all, so the packet then ends after the two longs.
        if (messages != null){
            for(int i = 0; i < messages.size(); i++) {
                DtoMsg msg = messages.get(i);
                // Each message encodes itself into a separate marker through toLine, which is then
                // nested into this packet; in debug mode it is labelled by its index, e.g.
                // message(0), message(1).
                ProtocolMarker msgBuilder = msg.toLine();
                pkt.appendMessage(msgBuilder);
                if (ActivityLauncher.jsonLogger.debug) {
                    pkt.appendField("message(" + i + ")", ((PacketBuilder) msgBuilder).describe());
                }
            }
        }
        return pkt;
    }

}
