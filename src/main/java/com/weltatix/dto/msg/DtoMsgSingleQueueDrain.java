package com.weltatix.dto.msg;

import app.binary.ByteReader;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.ui.util.ActivityLauncher;
import c.d.c.s;

public class DtoMsgSingleQueueDrain extends JsonEntity {
	public long currentOffset;

	/* Factory */

	public static DtoMsgSingleQueueDrain create(EncodedBody d) {
		DtoMsgSingleQueueDrain dto;
		if (d.bytes != null) {
			dto = new DtoMsgSingleQueueDrain();
			ByteReader b = (ByteReader) ActivityLauncher.readBuffer(d.bytes);
			dto.currentOffset = b.readLong();
		} else if (d.text != null) {
			s t = GsonAdapters.fromJson(d.text).i();
			dto = GsonAdapters.gson.a(t, DtoMsgSingleQueueDrain.class);
		} else throw new NullPointerException();
		return dto;
	}

}
