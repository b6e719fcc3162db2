/*
 * Signal 85, delivering one page of a multicast chat's queued messages. The fields are final and
 * are set once, by the constructor or by create. addTo writes the chat id, pageTop and the
 * remaining count. It then encodes each message, in list order, with that message's own toLine()
 * and appends the result as a nested message.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.ProtocolMarker;

import com.weltatix.dto.sig.messages.DtoMsg;

import java.util.List;

public class DtoSigMulticastQueueDrain extends DtoSig {
    public final Token chatId;
    public final long pageTop;
    public final long pageBottom;
    public final long remaining;
    public final List<DtoMsg> messages;
    public DtoSigMulticastQueueDrain(Token chatId, long pageTop, long pageBottom, long remaining, List<DtoMsg> messages)  {
        this.chatId = chatId;
        this.pageTop = pageTop;
        this.pageBottom = pageBottom;
        this.remaining = remaining;
        this.messages = messages;
    }
    // Factory >>
    public static DtoSigMulticastQueueDrain create(Token chatId, long pageTop, long pageBottom, long remaining, List<DtoMsg> messages)  {
        return new DtoSigMulticastQueueDrain(chatId, pageTop, pageBottom, remaining, messages);
    }
    // sig:85
    @Override public byte getSignal() { return 85; } //'U' -> 85
    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(chatId);
        builder.appendLong(pageTop);
        builder.appendLong(remaining);
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
            builder.appendField("chatId", chatId);
            builder.appendField("pageTop", pageTop);
            builder.appendField("remaining", remaining);
        }
        // A null list writes only the header and no messages, and an empty list gives the same
        // result.
        if (this.messages != null) {
            for (int i=0;i<messages.size();i++) {
                DtoMsg msg = messages.get(i);
                ProtocolMarker message = msg.toLine();
                builder.appendMessage(message);
                if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
                    // Each debug entry is labelled by its list position, such as message(0) and
                    // message(1). It holds the nested packet's describe() text, which depends on
                    // toLine() returning a PacketBuilder.
                    builder.appendField("message(" + i + ")", ((PacketBuilder) message).describe());
                }
            }
        }
        return marker;
    }
}
