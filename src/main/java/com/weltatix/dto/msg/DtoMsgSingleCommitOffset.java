/*
 * Commit of a single message offset. create reads one long from a binary body, or maps the JSON
 * text onto this class when bytes are null. Bytes take precedence over text, and a body carrying
 * neither throws NullPointerException.
 */
package com.weltatix.dto.msg;

import app.binary.ByteReader;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.ui.util.ActivityLauncher;
import com.google.gson.JsonObject;

public class DtoMsgSingleCommitOffset extends JsonEntity {
	public long messageOffset;

	/* Factory */

	public static DtoMsgSingleCommitOffset create(EncodedBody d) {
		DtoMsgSingleCommitOffset dto;
		if (d.bytes != null) {
			dto = new DtoMsgSingleCommitOffset();
			ByteReader b = ActivityLauncher.readBuffer(d.bytes);
			dto.messageOffset = b.readLong();
		} else if (d.text != null) {
			JsonObject t = GsonAdapters.fromJson(d.text).getAsJsonObject();
			dto = GsonAdapters.gson.fromJson(t, DtoMsgSingleCommitOffset.class);
		} else throw new NullPointerException();
		return dto;
	}
}
