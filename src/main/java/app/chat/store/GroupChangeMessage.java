/*
 * Records a change to a group's name, photo or status. The payload holds a kind byte then a
 * subject string, and getBytes writes them back in that order. getUrl fills the group's display
 * label into the string for the kind, and returns null for an unknown group or kind. The subject
 * is kept only for re-encoding and is never shown, and getType reports 52 whatever the kind.
 */
package app.chat.store;

import com.lorvalix.R;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.image.loader.ImageLoader;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.sync.model.FormattedText;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

public class GroupChangeMessage implements MediaSource {
	public byte type;
	public Token group;
	public String subject;

	public GroupChangeMessage(final byte[] payload, final Token sid) {
		final ByteReader reader = ActivityLauncher.readBuffer(payload);
		this.type = reader.readByte();
		this.subject = reader.readString();
		this.group = sid;

	}

	@Override
	public String getUrl() {

		final String id = SyncCentral.getDisplayLabel(this.group);
		if (id == null) {
			return null;
		}

		// Kind 11 maps to the name string, 13 to the photo string and 12 to the status string. For
		// example, kind 12 gives arg_change_group_status filled with the group's label.
		if (this.type == 11) {

			return SyncService.INSTANCE.context.getString(R.string.arg_change_group_name, id);

		}
		else if (this.type == 13) {

			return SyncService.INSTANCE.context.getString(R.string.arg_change_group_photo, id);

		}
		else if (this.type == 12) {

			return SyncService.INSTANCE.context.getString(R.string.arg_change_group_status, id);

		}
		else {
			return null;
		}
	}

	@Override
	public FormattedText getMeta() {
		// Rebuilt on each call, so a renamed group label is picked up. A null from getUrl is
		// passed through.
		return new FormattedText(this.getUrl());
	}

	@Override
	public byte getType() {
		return 52;
	}

	@Override
	public byte getFlags() {
		return 0;
	}

	@Override
	public KeyedPayload getPayload() {
		return null;
	}

	@Override
	public byte[] getBytes() {

		final PacketBuilder builder = new PacketBuilder();
		builder.appendByte(this.type);
		builder.appendString(this.subject);
		final byte[] payload = builder.toBytes();

		return payload;
	}

	@Override
	public String getName() {
		return this.getUrl();
	}

	@Override
	public int copyTo(final ImageLoader loader, final boolean copy) {
		return 0;
	}

}
