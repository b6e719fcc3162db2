/*
 * Batch of receipts. create decodes a binary body made of consecutive sub-buffers, each parsed by
 * DtoReceiptSend.create, or decodes JSON when bytes are absent. A body with neither throws
 * NullPointerException.
 */
package com.weltatix.dto.msg;

import app.binary.ByteReader;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.ui.util.ActivityLauncher;
import com.google.gson.JsonObject;

import java.util.LinkedList;
import java.util.List;

public class DtoMsgReceiptsSend extends JsonEntity {
	public DtoReceiptSend[] receiptSendList;

	/* Factory */

	public static DtoMsgReceiptsSend create(EncodedBody d) {
		DtoMsgReceiptsSend dto;
		if (d.bytes != null) {
			dto = new DtoMsgReceiptsSend();
			ByteReader b = ActivityLauncher.readBuffer(d.bytes);
			List<DtoReceiptSend> l = new LinkedList<>();
			// Reads until the body is used up, so the number of receipts comes from the data
			// itself.
			while (b.hasRemaining()) {
				l.add(DtoReceiptSend.create(b.readBuffer()));
			}
			// An empty binary body yields a zero-length array, not null.
			dto.receiptSendList = l.toArray(new DtoReceiptSend[0]);
		} else if (d.text != null) {
			JsonObject t = GsonAdapters.fromJson(d.text).getAsJsonObject();
			dto = GsonAdapters.gson.fromJson(t, DtoMsgReceiptsSend.class);
		} else throw new NullPointerException();
		return dto;
	}
}
