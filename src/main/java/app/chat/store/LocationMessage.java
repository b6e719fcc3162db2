/*
 * Holds a location as latitude and longitude doubles plus a name and an address, decoded from a
 * payload or passed in directly. The byte form is a format byte, written as 1 and skipped on
 * reading, then the two doubles and the two strings in that order. The name supplies both label
 * and name, with a fixed fallback when it is empty.
 */
package app.chat.store;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.image.loader.ImageLoader;
import app.media.KeyedPayload;
import app.media.StreamSource;
import app.sync.model.FormattedText;
import app.ui.util.ActivityLauncher;

public class LocationMessage implements StreamSource {
	public double latitude;
	public double longitude;
	public String name;
	public String address;
	public final FormattedText label;

	@Override
	public FormattedText getMeta() {
		return this.label;
	}

	public LocationMessage(final byte[] document) {
		final ByteReader reader = ActivityLauncher.readBuffer(document);
		// leading format byte, not used
		reader.readByte();
		this.latitude = reader.readDouble();
		this.longitude = reader.readDouble();
		this.name = reader.readString();
		this.address = reader.readString();
		this.label = new FormattedText(this.getUrl());
	}

	public LocationMessage(final double latitude, final double longitude, final String label, final String address) {
		this.latitude = latitude;
		this.longitude = longitude;
		// The parameter called label is the place name. The FormattedText label is built from it
		// by getUrl, after all fields are set.
		this.name = label;
		this.address = address;
		this.label = new FormattedText(this.getUrl());
	}

	@Override
	public String getUrl() {
		// A null or "" name gives the fixed English literal "Location" rather than a resource
		// string, while "Cafe" is shown as is.
		return (this.name != null && !this.name.isEmpty()) ? this.name : "Location";
	}

	@Override
	public byte getType() {
		return 37;
	}

	@Override
	public byte getFlags() {
		return 37;
	}

	@Override
	public KeyedPayload getPayload() {
		return null;
	}

	@Override
	public byte[] getBytes() {

		final PacketBuilder builder = new PacketBuilder();
		// Matches the byte that the decoding constructor discards.
		builder.appendByte((byte) 1);
		builder.appendDouble(this.latitude);
		builder.appendDouble(this.longitude);
		builder.appendString(this.name);
		builder.appendString(this.address);
		final byte[] payload = builder.toBytes();

		return payload;
	}

	@Override
	public String getName() {
		return this.getUrl();
	}

	@Override
	public int copyTo(final ImageLoader loader, final boolean opt) {
		return 0;
	}
}
