/*
 * Builds the system message that tells a multicast a member was removed. The base class writes
 * type byte 1 and the group id. addTo then appends the member's chat message line wrapped in its
 * own builder, and adds a readable copy of it when JSON logging is on.
 */
package com.weltatix.dto.sig.messages.system;

import app.client.log.JsonLogger;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.binary.PacketBuilder;
import app.token.Token;

import com.weltatix.dto.sig.messages.DtoMsgMulticastChat;
import com.weltatix.dto.sig.messages.DtoMsgSys;

/**
 * To signal removal of this multicast member from the multicast.
 */
public class DtoSysMsgGroupMemberRemove extends DtoMsgSys {
	public DtoMsgMulticastChat message;
	
	public DtoSysMsgGroupMemberRemove(
		Token groupId, DtoMsgMulticastChat message
	) {
		super((byte) 1, groupId);
		this.message = message;
	}
	
	@Override
	public ProtocolMarker addTo(ProtocolMarker protoMrkr) {
		ProtocolMarker fixedMrkr = super.addTo(protoMrkr);
		
		// The message line is wrapped in its own builder.
		PacketBuilder msgMarker = new PacketBuilder();
		msgMarker.appendMessage(message.toLine());
		
		// Assumes the base addTo returns a PacketBuilder; the cast throws ClassCastException
		// otherwise.
		PacketBuilder propsMarker = (PacketBuilder)fixedMrkr;
		propsMarker.appendMessage(msgMarker);
		
		if (((JsonLogger) ActivityLauncher.jsonLogger).featureEnabled)
			propsMarker.appendField(
				"innerLine", msgMarker.describe()
			);
		
		return propsMarker;
	}
}
