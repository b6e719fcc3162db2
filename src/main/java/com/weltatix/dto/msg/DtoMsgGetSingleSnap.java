/*
 * Request naming another single's id token. create reads it from a binary body that holds just
 * that token, or from JSON otherwise. The binary form wins when both exist, and a body with
 * neither throws NullPointerException.
 */
package com.weltatix.dto.msg;

import app.binary.ByteReader;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import com.google.gson.JsonObject;

public class DtoMsgGetSingleSnap extends JsonEntity {
	public Token otherSingleId;

	/* Factory */

	static public DtoMsgGetSingleSnap create(EncodedBody d) {
		DtoMsgGetSingleSnap dto;
		if (d.bytes != null) {
			dto = new DtoMsgGetSingleSnap();
			ByteReader b = ActivityLauncher.readBuffer(d.bytes);
			dto.otherSingleId = Token.parseToken(b);
		} else if (d.text != null) {
			JsonObject t = GsonAdapters.fromJson(d.text).getAsJsonObject();
			dto = GsonAdapters.gson.fromJson(t, DtoMsgGetSingleSnap.class);
		} else throw new NullPointerException();
		return dto;
	}
}
