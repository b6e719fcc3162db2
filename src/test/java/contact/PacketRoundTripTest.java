/*
 * Writes one packet with PacketBuilder and reads it back in the same order through the DataInput
 * returned by toPacket. The values cover bytes, ints, longs, doubles, strings with non-ASCII text,
 * null and empty values, byte arrays, tokens, contacts, int arrays and nested messages. The order
 * of the reads must match the order of the writes exactly, since nothing in the stream says which
 * value comes next. A second test shows that a length running past the end of the data throws
 * BufferUnderflowException.
 */
package contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.binary.PacketBuilder;
import app.token.Token;

import java.nio.BufferUnderflowException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketRoundTripTest {

    @Test
    public void readerReadsBackWhatTheBuilderWrote() {
        PacketBuilder inner = new PacketBuilder();
        inner.appendString("in").appendInt(7);
        PacketBuilder packet = new PacketBuilder();
        // Each append returns the builder, so the whole packet is one chain; nulls are written for
        // strings, bytes, strings arrays and messages so that each reads back as null.
        packet.appendByte((byte) -3).appendByte((byte) 2).appendInt(-5).appendLong(1L << 40).appendDouble(2.5)
                .appendString("h\u00e9llo").appendString(null).appendString("")
                .appendBytes(new byte[] {1, 2}).appendBytes(null)
                .appendId(Token.parseTokenOrNull("1group")).appendIds(new Token[] {Token.parseTokenOrNull("0user"), null})
                .appendContact(ContactId.of("device")).appendIntArray(new int[] {4, 5}).appendStrings(null)
                .appendMessage(inner).appendMessage(null);
        // The prepended byte goes in front of everything already appended, so it is the first
        // value read.
        packet.prependByte((byte) 24);

        DataInput in = packet.toPacket();
        assertEquals(24, in.readByte());
        assertEquals(-3, in.readByte());
        assertFalse(in.readBoolean());
        assertEquals(-5, in.readInt());
        assertEquals(1L << 40, in.readLong());
        assertEquals(2.5, in.readDouble(), 0);
        assertEquals("h\u00e9llo", in.readString());
        assertNull(in.readString());
        assertEquals("", in.readString());
        assertArrayEquals(new byte[] {1, 2}, in.readBytes());
        assertNull(in.readBytes());
        assertTrue(in.readId().isTypeOne());
        Token[] ids = in.readIds();
        assertEquals("0user", ids[0].toString());
        assertNull(ids[1]);
        assertEquals("device", in.readContact().value);
        assertArrayEquals(new int[] {4, 5}, in.readIntArray());
        assertNull(in.readStrings());
        // readPacket gives a reader over the nested message alone, which runs out after its string
        // and int while the outer reader goes on.
        DataInput nested = in.readPacket();
        assertEquals("in", nested.readString());
        assertEquals(7, nested.readInt());
        assertFalse(nested.hasRemaining());
        assertNull(in.readPacket());
        assertFalse(in.hasRemaining());
    }

    @Test(expected = BufferUnderflowException.class)
    public void lengthLongerThanTheRestIsRejected() {
        // The int 100 is read as the string's length, but only one byte follows, so the read runs
        // past the end and throws.
        new PacketBuilder().appendInt(100).appendByte((byte) 1).toPacket().readString();
    }
}
