/*
 * Drain request for a multicast chat queue, carrying the chat id and the current offset. create
 * reads the token and then a long from a binary body. It falls back to JSON when there are no
 * bytes and throws NullPointerException when there is neither.
 */
package com.weltatix.dto.msg;

import app.binary.ByteReader;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import com.google.gson.JsonObject;

public class DtoMsgMulticastQueueDrain extends JsonEntity {
	public Token chatId;
	public long currentOffset;

	/* Factory */

	public static DtoMsgMulticastQueueDrain create(EncodedBody d) {
		DtoMsgMulticastQueueDrain dto;
		if (d.bytes != null) {
			dto = new DtoMsgMulticastQueueDrain();
			ByteReader b = ActivityLauncher.readBuffer(d.bytes);
			dto.chatId = Token.parseToken(b);
			dto.currentOffset = b.readLong();
		} else if (d.text != null) {
			JsonObject t = GsonAdapters.fromJson(d.text).getAsJsonObject();
			dto = GsonAdapters.gson.fromJson(t, DtoMsgMulticastQueueDrain.class);
		} else throw new NullPointerException();
		return dto;
	}
}
