/*
 * Session-open message carrying the device, single id, update time, OS type, version, an online
 * flag and an optional encrypt string. create reads these from binary in field order or from JSON,
 * and addTo writes them back in the same order.
 */
package com.weltatix.dto.msg;

import app.binary.ByteReader;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import com.google.gson.JsonObject;
import contact.ProtocolMarker;
import contact.ContactId;

public class DtoMsgOpen extends JsonEntity {
	public ContactId deviceId;
	public Token singleId;
	public long updateTime;
	public byte osType;
	public String versionStr;
	public boolean processOnline;
	public String encrypt;

	/* Factory */

	static public DtoMsgOpen create(EncodedBody d) {
		DtoMsgOpen dto;
		if (d.bytes != null) {
			dto = new DtoMsgOpen();
			ByteReader b = ActivityLauncher.readBuffer(d.bytes);
			dto.deviceId = b.readMessage();
			dto.singleId = Token.parseToken(b);
			dto.updateTime = b.readLong();
			dto.osType = b.readByte();
			dto.versionStr = b.readString();
			dto.processOnline = b.readBoolean();
			// encrypt is an optional trailing field: a binary body that ends right after
			// processOnline leaves it null.
			dto.encrypt = b.hasRemaining() ? b.readString() : null;
		} else if (d.text != null) {
			JsonObject t = GsonAdapters.fromJson(d.text).getAsJsonObject();
			dto = GsonAdapters.gson.fromJson(t, DtoMsgOpen.class);
		} else throw new NullPointerException();
		return dto;
	}

	@Override
	public ProtocolMarker addTo(ProtocolMarker m) {
		// encrypt is always appended, even when it is null, and processOnline is written as byte 1
		// or 0.
		return m.appendContact(deviceId).appendId(singleId).
			appendLong(updateTime).appendByte(osType).appendString(versionStr).
			appendByte((byte) (processOnline ? 1 : 0)).
			appendString(encrypt);
	}
}
