/*
 * Close message with two flags that can be decoded from either a binary or a JSON body and written
 * back to binary. create uses the bytes when both forms are present and throws
 * NullPointerException when neither is.
 */
package com.weltatix.dto.msg;

import app.binary.ByteReader;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.ui.util.ActivityLauncher;
import com.google.gson.JsonObject;
import contact.ProtocolMarker;

public class DtoMsgClose extends JsonEntity {
	public boolean authorized;
	public boolean processOffline;

	public static DtoMsgClose create(EncodedBody d) {
		DtoMsgClose dto;
		if (d.bytes != null) {
			dto = new DtoMsgClose();
			ByteReader b = ActivityLauncher.readBuffer(d.bytes);
			dto.authorized = b.readBoolean();
			dto.processOffline = b.readBoolean();
		} else if (d.text != null) {
			JsonObject t = GsonAdapters.fromJson(d.text).getAsJsonObject();
			dto = GsonAdapters.gson.fromJson(t, DtoMsgClose.class);
		} else throw new NullPointerException();
		return dto;
	}

	@Override
	public ProtocolMarker addTo(ProtocolMarker m) {
		// Writes each flag as byte 1 or 0, in the same order create reads them.
		return m.appendByte((byte) (authorized ? 1 : 0)).
			appendByte((byte) (processOffline ? 1 : 0));
	}
}
