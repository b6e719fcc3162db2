package com.weltatix.dto.msg;

import app.binary.ByteReader;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import c.d.c.s;

public class DtoMsgMessageSendOnline extends JsonEntity {
	public byte onlineCode;
	public Token toContactId;
	public String params;

	/* Factory */

	public static DtoMsgMessageSendOnline create(EncodedBody d) {
		DtoMsgMessageSendOnline dto;
		if (d.bytes != null) {
			dto = new DtoMsgMessageSendOnline();
			ByteReader b = (ByteReader) ActivityLauncher.readBuffer(d.bytes);
			dto.onlineCode = b.readByte();
			dto.toContactId = Token.parseToken(b);
			dto.params = b.readString();
		} else if (d.text != null) {
			s t = GsonAdapters.fromJson(d.text).i();
			dto = GsonAdapters.gson.a(t, DtoMsgMessageSendOnline.class);
		} else throw new NullPointerException();
		return dto;
	}
}
