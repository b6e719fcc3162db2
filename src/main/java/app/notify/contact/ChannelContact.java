package app.notify.contact;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.model.ref.SearchKey;
import app.sync.model.GroupItem;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.DataInput;
import contact.ListSerializer;
import contact.ProtocolMarker;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A group or channel: the shared fields, then its creator, creation time, configuration and
 * admins. On the wire these follow as id, long, string and id list; a stored row keeps them as
 * one list text.
 */
public class ChannelContact extends ContactEntry implements GroupItem {

	public final Token createdBy;
	// The creation time.
	public final long timestamp;
	public final SearchKey channelKey;
	public final Token[] adminIds;

	public ChannelContact(Token contactId, DataInput dataInput) {
		super(contactId, dataInput);
		ByteReader reader = (ByteReader) dataInput;
		this.createdBy = reader.readId();
		this.timestamp = reader.readLong();
		this.channelKey = new SearchKey(reader.readString());
		this.adminIds = reader.readIds();
	}

	// A stored row: the shared fields, then the text encode() made.
	public ChannelContact(long rowId, Token contactId, DataInput dataInput) {
		super(contactId, dataInput);
		setRowId(rowId);
		Iterator<String> union = ListSerializer.parseIterator(((ByteReader) dataInput).readString());
		this.createdBy = Token.parseTokenOrNull(union.next());
		this.timestamp = Long.parseLong(union.next());
		this.channelKey = new SearchKey(union.next());
		List<String> admins = ListSerializer.parseList(union.next());
		if (admins == null) {
			this.adminIds = null;
		} else {
			this.adminIds = new Token[admins.size()];
			for (int i = 0; i < adminIds.length; i++) {
				adminIds[i] = Token.parseTokenOrNull(admins.get(i));
			}
		}
	}

	// The creator of the channel.
	public Token getChannelId() {
		return createdBy;
	}

	// Whether the signed-in user is one of the admins, who may post here.
	public boolean isCurrentUserMember() {
		Token self = ActivityLauncher.getSingleUserId();
		if (adminIds != null) {
			for (Token admin : adminIds) {
				if (Token.equalsNullSafe(admin, self)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String encode() {
		ListSerializer union = new ListSerializer();
		union.appendString(Token.toText(createdBy));
		union.appendLong(timestamp);
		union.appendString(channelKey.toKeyString());
		ListSerializer admins = null;
		if (adminIds != null) {
			admins = new ListSerializer();
			for (Token admin : adminIds) {
				admins.appendString(Token.toText(admin));
			}
		}
		union.appendList(admins);
		return union.toString();
	}

	@Override
	public String describe() {
		return "createdBy = " + createdBy + ", timestamp = " + timestamp + ", config = "
				+ channelKey.toKeyString() + ", admins = " + Arrays.toString(adminIds);
	}

	@Override
	public ProtocolMarker getDescriptor() {
		PacketBuilder builder = new PacketBuilder();
		builder.appendId(contactId);
		writeTo(builder);
		builder.appendId(createdBy);
		builder.appendLong(timestamp);
		builder.appendString(channelKey.toKeyString());
		builder.appendIds(adminIds);
		return builder;
	}
}
