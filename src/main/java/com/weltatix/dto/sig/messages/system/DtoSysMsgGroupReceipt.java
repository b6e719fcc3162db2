/*
 * Builds the system message acknowledging a multicast member's receipt. The base class writes type
 * byte 2 and the group id. addTo appends the receipt's line directly, unlike the member-removal
 * message, which wraps it in a new builder.
 */
package com.weltatix.dto.sig.messages.system;

import app.client.log.JsonLogger;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.binary.PacketBuilder;
import app.token.Token;

import com.weltatix.dto.sig.messages.DtoMsgReceipt;
import com.weltatix.dto.sig.messages.DtoMsgSys;

/**
 * To ACK message receipt of the member of multicast.
 */
public class DtoSysMsgGroupReceipt extends DtoMsgSys {
	
	public DtoMsgReceipt message;
	
	public DtoSysMsgGroupReceipt(Token groupId, DtoMsgReceipt message) {
		super((byte) 2, groupId);
		this.message = message;
	}
	
	@Override
	public ProtocolMarker addTo(ProtocolMarker protoMrkr) {
		ProtocolMarker fixedMrkr = super.addTo(protoMrkr);
		
		ProtocolMarker msgMarker = message.toLine();
		
		PacketBuilder propsMarker = (PacketBuilder)fixedMrkr;
		propsMarker.appendMessage(msgMarker);
		
		// describe needs the line to be a PacketBuilder, so toLine must return one when JSON
		// logging is on.
		if (((JsonLogger) ActivityLauncher.jsonLogger).featureEnabled)
			propsMarker.appendField(
				"innerLine", ((PacketBuilder)msgMarker).describe()
			);
		
		return propsMarker;
	}
}
