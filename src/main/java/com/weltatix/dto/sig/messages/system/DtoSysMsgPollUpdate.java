/*
 * Carries a message ack for a group as a system message with type byte 5; the base class writes
 * that type and the group id.
 */
package com.weltatix.dto.sig.messages.system;

import contact.ProtocolMarker;
import app.message.dto.MessageAckDto;
import app.token.Token;

import com.weltatix.dto.sig.messages.DtoMsgSys;

// To signal poll option update.
public class DtoSysMsgPollUpdate extends DtoMsgSys {
	public MessageAckDto message;
	
	public DtoSysMsgPollUpdate(Token groupId, MessageAckDto message) {
		super((byte) 5, groupId);
		this.message = message;
	}
	
	@Override
	public ProtocolMarker addTo(ProtocolMarker protoMrkr) {
		super.addTo(protoMrkr);
		
		throw null;
	}
}
