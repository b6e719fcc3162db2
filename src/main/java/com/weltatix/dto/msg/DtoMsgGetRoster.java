/*
 * Roster request that create decodes from a binary body, reading the rosterCode byte, the contact
 * token and the updateTime long in that order. When no bytes are present it decodes JSON instead,
 * and a body with neither throws NullPointerException.
 */
package com.weltatix.dto.msg;

import app.binary.ByteReader;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;
import com.google.gson.JsonObject;
import contact.ProtocolConstants;

public class DtoMsgGetRoster extends JsonEntity {
	public Token contactId;
	public byte rosterCode;
	public long updateTime;

	/**
	 * Readable forms of rosterCode and updateTime; here only the binary branch fills them, and the
	 * JSON branch leaves them to whatever the JSON contains.
	 */
	public String rosterCodeStr, updateTimeStr;

	/* Factory */

	public static DtoMsgGetRoster create(EncodedBody d) {
		DtoMsgGetRoster dto;
		if (d.bytes != null) {
			dto = new DtoMsgGetRoster();
			ByteReader b = ActivityLauncher.readBuffer(d.bytes);
			dto.rosterCode = b.readByte();
			dto.contactId = Token.parseToken(b);
			dto.updateTime = b.readLong();
			dto.rosterCodeStr = ProtocolConstants.messageTypeName(dto.rosterCode);
			dto.updateTimeStr = DateUtils2.formatDateTime(dto.updateTime);
		} else if (d.text != null) {
			JsonObject t = GsonAdapters.fromJson(d.text).getAsJsonObject();
			dto = GsonAdapters.gson.fromJson(t, DtoMsgGetRoster.class);
		} else throw new NullPointerException();
		return dto;
	}
}
