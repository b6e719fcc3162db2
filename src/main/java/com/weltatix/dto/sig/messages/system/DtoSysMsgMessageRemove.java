/*
 * Carries a message receipt for a group as a system message with type byte 4; the base class
 * writes that type and the group id.
 */
package com.weltatix.dto.sig.messages.system;

import contact.ProtocolMarker;
import app.message.dto.MessageReceiptDto;
import app.token.Token;

import com.weltatix.dto.sig.messages.DtoMsgSys;

/**
 * To notify the delete of message received.
 */
public class DtoSysMsgMessageRemove extends DtoMsgSys {
	
	public MessageReceiptDto message;
	
	public DtoSysMsgMessageRemove(Token groupId, MessageReceiptDto message) {
		super((byte) 4, groupId);
		this.message = message;
	}
	
	@Override
	public ProtocolMarker addTo(ProtocolMarker protoMrkr) {
		super.addTo(protoMrkr);
		
		throw null;
	}
}
