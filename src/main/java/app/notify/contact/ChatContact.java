package app.notify.contact;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.model.ref.Version;
import app.sync.model.Starred;
import app.token.Token;
import contact.DataInput;
import contact.ListSerializer;
import contact.ProtocolMarker;

import java.util.Iterator;

/**
 * A single contact: the shared fields, then its phone number (country code and national number)
 * and e-mail. On the wire these follow as int, long and string; a stored row keeps them as one
 * list text.
 */
public class ChatContact extends ContactEntry implements Starred {

	public final Version stats;
	public final String email;

	public ChatContact(Token contactId, DataInput dataInput) {
		super(contactId, dataInput);
		ByteReader reader = (ByteReader) dataInput;
		int countryCode = reader.readInt();
		long nationalNumber = reader.readLong();
		this.stats = new Version(countryCode, nationalNumber);
		this.email = reader.readString();
	}

	// A stored row: the shared fields, then the text encode() made.
	public ChatContact(long rowId, Token contactId, DataInput dataInput) {
		super(contactId, dataInput);
		setRowId(rowId);
		Iterator<String> union = ListSerializer.parseIterator(((ByteReader) dataInput).readString());
		int countryCode = Integer.parseInt(union.next());
		long nationalNumber = Long.parseLong(union.next());
		this.stats = new Version(countryCode, nationalNumber);
		this.email = union.next();
	}

	// The country code.
	public int getCount() {
		return stats.major;
	}

	// The national number.
	public long getSince() {
		return stats.minor;
	}

	// The phone number as shown, "+<country code> <national number>".
	public String displayName() {
		return stats.toString();
	}

	@Override
	public String encode() {
		ListSerializer union = new ListSerializer();
		union.appendInt(stats.major);
		union.appendLong(stats.minor);
		union.appendString(email);
		return union.toString();
	}

	@Override
	public String describe() {
		return "phone = " + stats + ", email = " + email;
	}

	@Override
	public ProtocolMarker getDescriptor() {
		PacketBuilder builder = new PacketBuilder();
		builder.appendId(contactId);
		writeTo(builder);
		builder.appendInt(stats.major);
		builder.appendLong(stats.minor);
		builder.appendString(email);
		return builder;
	}
}
