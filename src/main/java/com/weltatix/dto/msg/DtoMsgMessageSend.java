/*
 * Outgoing chat message that create decodes from binary or from JSON. The binary layout is the
 * target sync token, fromMessageId, a type byte, a meta byte and the payload bytes, optionally
 * followed by quote bytes and a facet string. The readable *Str fields are computed only in the
 * binary branch, and only while jsonLogger.featureEnabled is set.
 */
package com.weltatix.dto.msg;

import app.binary.ByteReader;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import com.google.gson.JsonObject;
import contact.ProtocolConstants;

public class DtoMsgMessageSend extends JsonEntity {
	public Token toSyncId;
	public long fromMessageId;
	public byte msgType;
	public byte msgMeta;
	public byte[] msgBytes;
	public byte[] quoteBytes;
	public String facet;

	public String msgTypeStr;
	public String msgMetaStr;
	public String msgBytesStr;
	public String quoteBytesStr;

	/* Factory */

	static public DtoMsgMessageSend create(EncodedBody d) {
		DtoMsgMessageSend dto;
		if (d.bytes != null) {
			dto = new DtoMsgMessageSend();
			ByteReader b = ActivityLauncher.readBuffer(d.bytes);
			dto.toSyncId = Token.parseToken(b);
			dto.fromMessageId = b.readLong();
			dto.msgType = b.readByte();
			dto.msgMeta = b.readByte();
			dto.msgBytes = b.readBytes();
			// The quote-and-facet tail is all-or-nothing: any bytes left after the payload mean
			// both are read, otherwise both stay null.
			if (b.hasRemaining()) {
				dto.quoteBytes = b.readBytes();
				dto.facet = b.readString();
			} else {
				dto.quoteBytes = null;
				dto.facet = null;
			}
			if (ActivityLauncher.jsonLogger.featureEnabled) {
				dto.msgTypeStr = ProtocolConstants.messageTypeName(dto.msgType);
				dto.msgMetaStr = ProtocolConstants.defaultName(dto.msgMeta);
				dto.msgBytesStr = ProtocolConstants.describePayload(dto.msgType, dto.msgBytes);
				dto.quoteBytesStr = ProtocolConstants.describeBytes(dto.quoteBytes);
			}
		} else if (d.text != null) {
			JsonObject t = GsonAdapters.fromJson(d.text).getAsJsonObject();
			dto = GsonAdapters.gson.fromJson(t, DtoMsgMessageSend.class);
		} else throw new NullPointerException();
		return dto;
	}
}
