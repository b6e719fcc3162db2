/*
 * Holds a token set and a timestamp and converts them to and from the two byte arrays the roster
 * classes store. The byte constructor parses the payload into tokens and reads the timestamp as a
 * long from meta. serializeBlocks and serializeTimestamp write the same two parts back, so a
 * stored row yields the same filter when read again. Every caller shown passes false, which
 * selects UnsortedArraySet.
 */
package app.db.roster;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.ui.util.ActivityLauncher;
import app.sync.model.Tagged;
import app.token.Token;
import app.util.ArraySetBase;
import app.util.SortedArraySet;
import app.util.UnsortedArraySet;
import app.util.Utils;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * 数据过滤类
 */
public class RosterFilter implements Tagged {

    /**
     * 空的过滤规则
     */
    public static final Tagged EMPTY = new RosterFilter(new Token[0], 0, false);

    /**
     * The reference is final, but the set itself can still change; RosterBase.removeUser removes
     * from it in place.
     */
    public final ArraySetBase blocks;
    public final long timestamp;

    public RosterFilter(byte[] payload, byte[] meta, boolean arraySet) {
        // The payload is parsed into the token array and the first long read from meta becomes the
        // timestamp.
        this(Token.parseTokens(ActivityLauncher.readBuffer(payload)), ActivityLauncher.readBuffer(meta).readLong(), arraySet);
    }

    public RosterFilter(Token[] tokens, long timestamp, boolean arraySet) {
        blocks = arraySet ? new SortedArraySet() : new UnsortedArraySet();
        for (Token token : tokens)
            blocks.add(token);

        this.timestamp = timestamp;
    }

    public boolean isBlocked(Token token) {
        // The null check lets a filter without blocks answer false instead of throwing.
        return blocks != null && blocks.contains(token);
    }

    public Token[] getUsers() {
        return blocks.toArray();
    }

    public int size() {
        return blocks.size();
    }

    public byte[] serializeBlocks() {
        PacketBuilder builder = new PacketBuilder();
        builder.appendIds(blocks.toArray());
        return builder.toBytes();
    }

    public byte[] serializeTimestamp() {
        PacketBuilder builder = new PacketBuilder();
        builder.appendLong(timestamp);
        return builder.toBytes();
    }

    /**
     * Gives two display entries: the token list as a string, and the timestamp formatted as a
     * date.
     */
    @Override
    public List<Object> items() {
        List<Object> out = new LinkedList<>();
        out.add(Arrays.toString(blocks.toArray()));
        out.add(Utils.formatDate(new Date(timestamp)));
        return out;
    }
}
