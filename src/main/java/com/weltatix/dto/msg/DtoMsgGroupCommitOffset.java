/*
 * Commit of offsets for several groups, decoded by create from binary or from JSON. The binary
 * form holds a token array, then an int count, then that many longs, all read straight from the
 * underlying buffer.
 */
package com.weltatix.dto.msg;

import app.binary.ByteReader;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import com.google.gson.JsonObject;

public class DtoMsgGroupCommitOffset extends JsonEntity {
	public Token[] groupIds;
	public long[] groupOffsets;

	/* Factory */

	public static DtoMsgGroupCommitOffset create(EncodedBody d) {
		DtoMsgGroupCommitOffset dto;
		if (d.bytes != null) {
			dto = new DtoMsgGroupCommitOffset();
			ByteReader b = ActivityLauncher.readBuffer(d.bytes);
			// The lengths of groupIds and groupOffsets are not compared with each other here.
			dto.groupIds = Token.parseTokens(b);
			// -1 marks a missing array
			int k = b.buffer.getInt();
			if (k == -1) {
				dto.groupOffsets = null;
			} else {
				// Example: a count of 2 followed by the longs 10 and 20 yields groupOffsets [10,
				// 20]; a count of 0 yields an empty array, which is distinct from the null
				// produced by -1.
				dto.groupOffsets = k == 0 ? new long[0] : new long[k];
				for (int i = 0; i < k; ++i) {
					dto.groupOffsets[i] = b.buffer.getLong();
				}
			}
		} else if (d.text != null) {
			JsonObject t = GsonAdapters.fromJson(d.text).getAsJsonObject();
			dto = GsonAdapters.gson.fromJson(t, DtoMsgGroupCommitOffset.class);
		} else throw new NullPointerException();
		return dto;
	}
}
