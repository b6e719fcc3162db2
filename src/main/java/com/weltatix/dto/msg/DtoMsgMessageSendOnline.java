/*
 * Online-only message to a contact. create decodes it from a binary body, reading the onlineCode
 * byte, the target contact token and the params string in that order, or from JSON when bytes are
 * absent. The binary form is preferred when both exist, and a body with neither throws
 * NullPointerException.
 */
package com.weltatix.dto.msg;

import app.binary.ByteReader;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import com.google.gson.JsonObject;

public class DtoMsgMessageSendOnline extends JsonEntity {
	public byte onlineCode;
	public Token toContactId;
	public String params;

	/* Factory */

	public static DtoMsgMessageSendOnline create(EncodedBody d) {
		DtoMsgMessageSendOnline dto;
		if (d.bytes != null) {
			dto = new DtoMsgMessageSendOnline();
			ByteReader b = ActivityLauncher.readBuffer(d.bytes);
			dto.onlineCode = b.readByte();
			dto.toContactId = Token.parseToken(b);
			dto.params = b.readString();
		} else if (d.text != null) {
			JsonObject t = GsonAdapters.fromJson(d.text).getAsJsonObject();
			dto = GsonAdapters.gson.fromJson(t, DtoMsgMessageSendOnline.class);
		} else throw new NullPointerException();
		return dto;
	}
}
