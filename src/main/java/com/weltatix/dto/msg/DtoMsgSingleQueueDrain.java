/*
 * Drain request holding only the current offset. create reads it as one long from a binary body,
 * or parses the JSON text when bytes are null. It prefers the bytes and throws
 * NullPointerException when both are missing.
 */
package com.weltatix.dto.msg;

import app.binary.ByteReader;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.ui.util.ActivityLauncher;
import com.google.gson.JsonObject;

public class DtoMsgSingleQueueDrain extends JsonEntity {
	public long currentOffset;

	/* Factory */

	public static DtoMsgSingleQueueDrain create(EncodedBody d) {
		DtoMsgSingleQueueDrain dto;
		if (d.bytes != null) {
			dto = new DtoMsgSingleQueueDrain();
			ByteReader b = ActivityLauncher.readBuffer(d.bytes);
			dto.currentOffset = b.readLong();
		} else if (d.text != null) {
			JsonObject t = GsonAdapters.fromJson(d.text).getAsJsonObject();
			dto = GsonAdapters.gson.fromJson(t, DtoMsgSingleQueueDrain.class);
		} else throw new NullPointerException();
		return dto;
	}

}
