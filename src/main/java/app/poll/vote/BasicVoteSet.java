/*
 * Holds a fixed list of poll options, each a yes/no flag with a vote count and an update time, and
 * derives per-option statistics from it on top of the fields EmptyStats reads and writes. Both
 * constructors first let the superclass consume its part of the input, then read an option count
 * and that many options. For that reason write and appendCsv must emit the superclass fields
 * first, then the same count-then-options layout. The accessors derive answers and totals from the
 * flags and counts, while toJson, appendTo and appendCsv only render the same array.
 */
package app.poll.vote;

import contact.DataInput;
import contact.ListSerializer;
import contact.ProtocolMarker;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.form.field.BooleanValue;
import app.form.field.FieldValue;
import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.util.Utils;
import app.ui.util.ActivityLauncher;
import app.client.log.JsonLogger;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

public class BasicVoteSet extends EmptyStats {

  // ======================================================================
  // Static types
  // ======================================================================

  public static class VoteOption {

    /**
     * The wrapped flag; getAnswer and hasVotes treat an option as answered only when this is true.
     */
    public final BooleanValue value;
    public final int voteCount;
    public final long updateTime;

    /**
     * Reads the three fields in the order write emits them: flag, count, then the update time as
     * milliseconds since the epoch, as toString's Date expects.
     */
    public VoteOption(DataInput input) {
      ByteReader reader = (ByteReader) input;
      this.value = new BooleanValue(reader.readBoolean());
      this.voteCount = reader.readInt();
      this.updateTime = reader.readLong();
    }

    /**
     * Consumes exactly three consecutive tokens. A non-numeric count or time throws
     * NumberFormatException, while any flag text other than "true" (ignoring case) yields false.
     */
    public VoteOption(Iterator<String> input) {
      this.value = new BooleanValue(Boolean.parseBoolean(input.next()));
      this.voteCount = Integer.parseInt(input.next());
      this.updateTime = Long.parseLong(input.next());
    }

    public JsonObject toJsonObject() {
      JsonObject output = new JsonObject();
      output.json.addProperty("value", Boolean.valueOf(value.value));
      output.json.addProperty("voteCount", Integer.valueOf(voteCount));
      output.json.addProperty("updateTime", Long.valueOf(updateTime));
      return output;
    }

    @Override
    public String toString() {
      return "{ "
          + "value = " + value + ", "
          + "voteCount = " + voteCount + ", "
          + "updateTime = " + Utils.formatDate(new Date(updateTime))
          + " }";
    }
  }

  // ======================================================================
  // Immutable fields
  // ======================================================================

  public final VoteOption[] options;

  // ======================================================================
  // Constructors
  // ======================================================================

  public BasicVoteSet(DataInput input) {
    super(input);
    ByteReader reader = (ByteReader) input;
    // The count comes first and sizes the array, so a zero count gives an empty set whose total
    // and touch count are both 0.
    int length = reader.readInt();
    this.options = new VoteOption[length];
    for (int i = 0; i < length; i++) {
      options[i] = new VoteOption(reader);
    }
  }

  public BasicVoteSet(Iterator<String> input) {
    super(input);
    int length = Integer.parseInt(input.next());
    this.options = new VoteOption[length];
    for (int i = 0; i < length; i++) {
      options[i] = new VoteOption(input);
    }
  }

  // ======================================================================
  // Access
  // ======================================================================

  @Override
  public synchronized int size() {
    return options.length;
  }

  @Override
  public synchronized boolean hasVotes(int index) {
    // True only for an index inside the array whose flag is set; an index past the end gives
    // false.
    return getAnswer(index) != null;
  }

  @Override
  public synchronized int getCount(int index) {
    return (hasVotes(index) ? 1 : 0);
  }

  @Override
  public synchronized long getVoteCount(int index) {
    // Indexes at or past the end yield 0 instead of throwing.
    return (index < options.length ? options[index].voteCount : 0L);
  }

  @Override
  public synchronized long getTouchCount() {
    // Takes the largest single count, not the sum: counts 3, 7 and 2 give 7 here, while getTotal
    // gives 12.
    long result = 0L;
    for (VoteOption option : options) {
      if (option.voteCount > result) {
        result = option.voteCount;
      }
    }
    return result;
  }

  @Override
  public synchronized long getTotal() {
    long result = 0L;
    for (VoteOption option : options) {
      // Each int count is widened to long before adding, so the sum of many large counts cannot
      // wrap.
      result += (long) option.voteCount;
    }
    return result;
  }

  @Override
  public FieldValue getAnswer(int index) {
    if (index < options.length) {
      BooleanValue value = options[index].value;
      // An unset flag is reported as no answer, so callers get null both for false and for an
      // out-of-range index.
      return (value == null || !value.value ? null : value);
    }
    return null;
  }

  // ======================================================================
  // Writing
  // ======================================================================

  @Override
  public void write(ProtocolMarker output) {
    super.write(output);
    int length = options.length;
    PacketBuilder builder = (PacketBuilder) output;
    builder.appendInt(length);
    // When the flag is set, written fields are also recorded as named entries
    if (((JsonLogger) ActivityLauncher.jsonLogger).featureEnabled) {
      builder.log("voteSetSize", length);
    }
    for (int i = 0; i < length; i++) {
      VoteOption option = options[i];
      // The flag goes out as one byte, 1 for true and 0 for false, followed by count and time;
      // this order must stay in step with the DataInput constructor.
      builder.appendByte(option.value.value ? (byte) 1 : (byte) 0);
      builder.appendInt(option.voteCount);
      builder.appendLong(option.updateTime);
      if (((JsonLogger) ActivityLauncher.jsonLogger).featureEnabled) {
        builder.log("hasVoted[" + i + "]", option.value.value);
        builder.log("voteCount[" + i + "]", option.voteCount);
        builder.log("updateTime[" + i + "]", option.updateTime);
      }
    }
  }

  @Override
  public void appendTo(StringBuilder output) {
    counts.appendTo(output);
    output.append(", optionCount = ").append(options.length);
    output.append(", ").append(Arrays.toString(options));
  }

  @Override
  public void appendCsv(ListSerializer output) {
    super.appendCsv(output);
    // The count precedes the option triples, matching the Iterator constructor, which reads the
    // count and then three tokens per option.
    output.appendInt(options.length);
    for (VoteOption option : options) {
      output.appendBoolean(option.value.value);
      output.appendInt(option.voteCount);
      output.appendLong(option.updateTime);
    }
  }

  @Override
  public void toJson(JsonObject output) {
    super.toJson(output);
    JsonArray optionLines = new JsonArray();
    for (VoteOption option : options) {
      // Each option becomes one JSON object with value, voteCount and updateTime keys, kept in
      // array order.
      optionLines.json.add(option.toJsonObject().json);
    }
    output.put("optionLines", optionLines);
  }
}
