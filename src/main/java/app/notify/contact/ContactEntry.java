/*
 * Reads the fields shared by all contact records from a ByteReader and writes them back in the
 * same order, so the output of writeTo can be read again by a subclass constructor. Subclasses
 * supply encode and describe, which fill the last table column and the log text. items lays the
 * shared fields out as one table row.
 */
package app.notify.contact;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.sync.model.FormattedText;
import app.sync.model.SyncItem;
import app.token.Token;
import app.util.ByteStringMap;
import app.util.Utils;
import contact.DataInput;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The fields every contact record starts with (signal 75 and the stored rows): update time, name,
 * photo id, status and the object facet. The id itself is read before the record is built.
 */
public abstract class ContactEntry implements SyncItem {

	public final Token contactId;
	/**
	 * Not read from the record: it stays 0 until setRowId is called.
	 */
	public long rowId;
	// The server's update time of this record; an equal time means nothing changed.
	public final long createdAt;
	public final String name;
	// The photo id, also the record's key.
	public final String label;
	// The status line as sent, and shown with its markup applied.
	public final String handle;
	public final FormattedText profile;
	public final ByteStringMap details;

	public ContactEntry(Token contactId, DataInput dataInput) {
		// The cast limits the constructor to ByteReader input; any other DataInput throws
		// ClassCastException. The read order, a long then four strings, must match writeTo.
		ByteReader reader = (ByteReader) dataInput;
		this.contactId = contactId;
		this.createdAt = reader.readLong();
		this.name = reader.readString();
		this.label = reader.readString();
		this.handle = reader.readString();
		this.details = new ByteStringMap(reader.readString());
		// Built from handle, so handle must be read first.
		this.profile = new FormattedText(handle);
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	// Writes the fields in the order the constructor reads them.
	public void writeTo(PacketBuilder builder) {
		builder.appendLong(createdAt);
		builder.appendString(name);
		builder.appendString(label);
		builder.appendString(handle);
		builder.appendString(details.encode());
	}

	// The type's own fields as one text, stored in the "Union" column.
	public abstract String encode();

	// The type's own fields, readable, for logs.
	public abstract String describe();

	@Override
	public String getKey() {
		return label;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Columns of the contact table dump: RowId, UpdateTime, Name, PhotoId, Status, ObjFacet, Union.
	 */
	@Override
	public List<Object> items() {
		List<Object> items = new LinkedList<>();
		items.add(rowId);
		// createdAt is taken as milliseconds since the epoch, as Date expects.
		items.add(Utils.formatDate(new Date(createdAt)));
		items.add(name);
		items.add(label);
		items.add(handle);
		items.add(details.encode());
		items.add(encode());
		return items;
	}

	@Override
	public String toString() {
		return contactId + ", " + name + ", " + describe();
	}
}
