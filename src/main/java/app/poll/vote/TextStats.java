package app.poll.vote;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.form.field.FieldValue;
import app.form.field.StringValue;
import app.serialization.JsonObject;

import contact.DataInput;
import contact.ListSerializer;
import contact.ProtocolMarker;

import java.util.Iterator;

/** The statistics of the poll */
public class TextStats extends CountStats {

  /** {@inheritDoc} */
  @Override
  public void write(ProtocolMarker builder) {
    // Same layout as the number stats, with the value written as a string.
    super.write(builder);

    if (value == null) {
      ((PacketBuilder) builder).appendByte((byte) 0);
    } else {
      ((PacketBuilder) builder).appendByte((byte) 1);
      ((PacketBuilder) builder).appendString(value.value);
    }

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
  public TextStats(DataInput reader) {
    super(reader);

    ByteReader protocol = (ByteReader) reader;

    value = protocol.readBoolean() ? new StringValue(protocol.readString()) : null;

    // A packet that ends after the value still loads, with a vote count of 0.
    voteCount = protocol.hasRemaining() && protocol.readBoolean() ? protocol.readLong() : 0;
  }

  /**
   * Loads the serialized stats
   *
   * @param iter the stats data
   */
  public TextStats(Iterator<String> iter) {
    super(iter);
    // The order here must match appendCsv: flag, optional value, then count.
    value = Boolean.parseBoolean(iter.next()) ? new StringValue(iter.next()) : null;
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
      list.appendString(value.value);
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

  /** The text value, or null if there is none */
  public final StringValue value;

  /** The number of votes */
  public final long voteCount;

  /** {@inheritDoc} */
  @Override
  public void toJson(JsonObject json) {
    super.toJson(json);

    // The value
    StringValue value = this.value;
    // The value key is left out of the JSON when there is no value.
    if (value != null) json.putString("value", value.value);

    // Number of votes
    Long count = voteCount;
    com.google.gson.JsonObject node = json.json;
    node.addProperty("voteCount", count);
  }

}
