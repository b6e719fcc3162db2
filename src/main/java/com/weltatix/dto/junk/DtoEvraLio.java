/*
 * Holds one evraLio with its id, name, Marker, blur data and update time, and writes it into a
 * ProtocolMarker. addTo first emits a one-byte presence flag: 0 when the Marker is null, 1
 * otherwise. In the 1 case a nested PacketBuilder message follows. While jsonLogger.featureEnabled
 * is set, named fields are added beside the binary ones so the output can be logged in readable
 * form.
 */
package com.weltatix.dto.junk;

import app.binary.PacketBuilder;
import app.form.logic.Marker;
import app.form.logic.Tagged;
import app.form.mapping.EvraLioSerializer;
import app.image.BitmapFrames;
import app.message.codec.StringListDecoder;
import app.serialization.JsonEntity;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

public class DtoEvraLio extends JsonEntity {
	public final Token evraLioId;
	public final String evraLioName;
	public final Marker evraLio;
	/**
	 * Transient, so JSON serialization leaves it out; the raw Tagged is kept so addTo can encode
	 * frame and thumbnail bytes from it.
	 */
	public final transient Tagged iEvraLioBlur;
	public final StringListDecoder evraLioBlur;
	public final long updateTime;
	public final boolean filterPost;


	public DtoEvraLio(Token evraLioId, String evraLioName, Marker evraLio,
		Tagged iEvraLioBlur, long updateTime, boolean filterPost) {
		this.evraLioId = evraLioId;
		this.evraLioName = evraLioName;
		this.evraLio = evraLio;
		this.iEvraLioBlur = iEvraLioBlur;
		// The decoder is built from the same Tagged, so both blur fields describe one source.
		this.evraLioBlur = new StringListDecoder(this.iEvraLioBlur);
		this.updateTime = updateTime;
		this.filterPost = filterPost;
	}

	@Override
	public ProtocolMarker addTo(ProtocolMarker m) {
		String evraLioJson = EvraLioSerializer.toJson(evraLio).toString();

		if (evraLio == null) {
			m.appendByte((byte) 0);
			if (ActivityLauncher.jsonLogger.featureEnabled) {
				m.appendField("result", false);
			}
		} else {
			// When there is no blur, both byte slots are still appended, with null, rather than
			// left out.
			byte[] evraLioBlur1 = iEvraLioBlur == null ? null : ((BitmapFrames) iEvraLioBlur).encodeFrames();
			byte[] evraLioBlur2 = iEvraLioBlur == null ? null : ((BitmapFrames) iEvraLioBlur).encodeThumbnails();
			// Nested message order is id, name, Marker JSON, frame bytes, thumbnail bytes,
			// updateTime; a reader must consume the fields in this order.
			PacketBuilder evraLioResponse = new PacketBuilder();
			evraLioResponse.appendId(evraLioId);
			evraLioResponse.appendString(evraLioName);
			evraLioResponse.appendString(evraLioJson);
			evraLioResponse.appendBytes(evraLioBlur1);
			evraLioResponse.appendBytes(evraLioBlur2);
			evraLioResponse.appendLong(updateTime);
			if (ActivityLauncher.jsonLogger.featureEnabled) {
				evraLioResponse.appendField("id", evraLioId);
				evraLioResponse.appendField("name", evraLioName);
				evraLioResponse.appendField("evraLioJson", evraLioJson);
				evraLioResponse.appendField("evraLioBlurDetailsBytes", evraLioBlur1);
				evraLioResponse.appendField("evraLioBlurOptionsBytes", evraLioBlur2);
				evraLioResponse.appendField("updateTime", updateTime);
			}

			// The flag byte comes before the nested message so a reader knows whether one follows.
			m.appendByte((byte) 1);
			m.appendMessage(evraLioResponse);
			if (ActivityLauncher.jsonLogger.featureEnabled) {
				m.appendField("result", true);
				m.appendField("evraLioLine", evraLioResponse.describe());
			}
		}
		return m;
	}
}
