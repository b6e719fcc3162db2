package app.poll.vote;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.form.field.FieldValue;
import app.form.field.LongValue;
import app.serialization.JsonObject;

import contact.DataInput;
import contact.ListSerializer;
import contact.ProtocolMarker;

import java.util.Iterator;

/**
 * Stats for a number poll, holding at most one value and its vote count.
 */
public class NumberStats extends CountStats {

  /** {@inheritDoc} */
  @Override
  public void write(ProtocolMarker builder) {
    super.write(builder);

    // Each optional field is a flag byte followed by the value only when the flag is 1, and the
    // reader expects the same order.
    if (value == null) {
      ((PacketBuilder) builder).appendByte((byte) 0);
    } else {
      ((PacketBuilder) builder).appendByte((byte) 1);
      ((PacketBuilder) builder).appendLong(value.value);
    }

    // A zero vote count is written as a bare 0 flag, and that reads back as 0.
    if (voteCount == 0) {
      ((PacketBuilder) builder).appendByte((byte) 0);
    } else {
      ((PacketBuilder) builder).appendByte((byte) 1);
      ((PacketBuilder) builder).appendLong(voteCount);
    }
  }

  /** {@inheritDoc} */
  @Override
  public long getVotes() {
    return voteCount;
  }

  /** {@inheritDoc} */
  @Override
  public boolean hasValue() {
    return value != null;
  }

  /** {@inheritDoc} */
  @Override
  public FieldValue getAnswer(int ans) {
    return value;
  }

  /**
   * Reads the statistics
   *
   * @param reader the packet reader
   */
  public NumberStats(DataInput reader) {
    super(reader);

    ByteReader protocol = (ByteReader) reader;

    value = protocol.readBoolean() ? new LongValue(protocol.readLong()) : null;

    // The vote-count field is optional at the end of the packet; when no bytes remain the count is
    // 0.
    voteCount = protocol.hasRemaining() && protocol.readBoolean() ? protocol.readLong() : 0;
  }

  /**
   * Loads the serialized stats
   *
   * @param iter the stats data
   */
  public NumberStats(Iterator<String> iter) {
    super(iter);
    // The text form always holds the flag and then the count, with the value between them only
    // when the flag is true, as appendCsv writes it.
    value = Boolean.parseBoolean(iter.next()) ? new LongValue(iter.next()) : null;
    voteCount = Long.parseLong(iter.next());
  }

  /**
   * Appends the statistics to a list
   *
   * @param list the list to update
   */
  @Override
  public void appendCsv(ListSerializer list) {
    super.appendCsv(list);

    if (value == null) {
      list.appendBoolean(false);
    } else {
      list.appendBoolean(true);
      list.appendLong(value.value);
    }

    list.appendLong(voteCount);
  }

  /** {@inheritDoc} */
  @Override
  public void appendTo(StringBuilder b) {
    super.appendTo(b);

    b.append(", value = ");
    b.append(value);
    b.append(", voteCount = ");
    b.append(voteCount);
  }

  // Members

  /**
   * Stores the value of the poll if anyone votes for it.
   * There is always exactly one number value unlike in
   * the vote snapshot bit in other poll types.
   */
  public final LongValue value;

  /**
   * Stores the number of voters for the poll. There is
   * always exactly one count for the poll unlike in the
   * vote snapshot bit in other poll types.
   */
  public final long voteCount;

  /** {@inheritDoc} */
  @Override
  public void toJson(JsonObject json) {
    super.toJson(json);

    // The value
    LongValue value = this.value;
    // The value field is left out of the JSON when no value is present.
    if (value != null) {
      Long number = value.value;
      com.google.gson.JsonObject node = json.json;
      node.addProperty("value", number);
    }

    // Number of votes
    Long count = voteCount;
    com.google.gson.JsonObject node = json.json;
    node.addProperty("voteCount", count);
  }

}
