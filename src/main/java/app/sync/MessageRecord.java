/*
 * Carries one message entry's key, time, label, version, pinned flag and sender, and moves it to
 * and from a binary packet. The reading constructor and encode use the same field order, and
 * equals, hashCode and toString all cover those six fields.
 */
package app.sync;

import android.annotation.SuppressLint;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.token.Token;
import app.util.Utils;
import contact.DataInput;
import contact.ProtocolMarker;

public class MessageRecord
{
				public Token key;
				public long timestamp;
				public String label;
				public long version;
				public boolean pinned;
				public final Token sender;
				
				public MessageRecord(final Token key, final long timestamp, final String label, final long version, final boolean pinned, final Token sender)
				{
								this.key = key;
								this.timestamp = timestamp;
								this.label = label;
								this.version = version;
								this.pinned = pinned;
								this.sender = sender;
				}
				
				public MessageRecord(final DataInput reader)
				{
								final ByteReader input = (ByteReader) reader;
								key = input.readId();
								timestamp = input.readLong();
								label = input.readString();
								version = input.readLong();
								pinned = input.readBoolean();
        // The sender is optional on input: it is read only when bytes remain after the pinned
        // flag, and is otherwise left null.
        sender = input.hasRemaining() ?  Token.parseToken(input) : null;
    }
				
				@Override
				public boolean equals(final Object other)
				{
								if (other == null) return false;
								final MessageRecord otherMessage = (MessageRecord)other;

								return Utils.equalsSafe(key, otherMessage.key) && Utils.equalsSafe(timestamp, otherMessage.timestamp) &&
																Utils.equalsSafe((Object) label, (Object) otherMessage.label) && Utils.equalsSafe(version, otherMessage.version) &&
																Utils.equalsSafe(pinned, otherMessage.pinned) && Utils.equalsSafe(sender, otherMessage.sender);

				}

				@Override
				public int hashCode()
				{
								// Derives the hash from the formatted string of the same six
								// fields that equals compares.
								return toString().hashCode();
				}

				@Override
				@SuppressLint("DefaultLocale")
				public String toString()
				{
								return String.format("%s, %d, %s, %d, %s, %s", key, timestamp, label, version, pinned, sender);
				}
				
				public ProtocolMarker encode()
				{
								// Writes pinned as byte 1 or 0 and always appends sender last, in
								// the order the reading constructor expects.
								return new PacketBuilder()
												.appendId(key)
												.appendLong(timestamp)
												.appendString(label)
												.appendLong(version)
												.appendByte(pinned ? (byte) 1 : 0)
												.appendId(sender);
				}
}
