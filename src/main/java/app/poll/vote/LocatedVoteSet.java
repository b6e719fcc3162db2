/*
 * Holds poll options whose answers are structured records tied to a template, each with a vote
 * count, an update time, an optional second record, an optional shared voter token and an optional
 * shared location. The constructors let PollStats read its fields first, then read an option count
 * and that many options. Each option's records are parsed against the template subtree at that
 * option's own index, so the template must be a Template with a subtree for every index. write and
 * appendCsv emit the superclass fields first, then the per-option field order the DataInput and
 * Iterator constructors expect. The accessors count an option as answered only when its record has
 * values.
 */
package app.poll.vote;

import contact.DataInput;
import contact.ListSerializer;
import contact.ProtocolMarker;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.form.field.FieldValue;
import app.form.field.RecordValue;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.token.Token;
import app.util.Utils;
import app.ui.util.ActivityLauncher;
import app.client.log.JsonLogger;

import com.weltatix.model.poll.SyncLocationInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

public class LocatedVoteSet extends PollStats {

  // ======================================================================
  // Static types
  // ======================================================================

  public static class LocatedVoteOption {

    /**
     * Null when the input carried no value string; a non-null record may still be empty, and
     * getAnswer treats an empty record as unanswered.
     */
    public final RecordValue value;
    public final int voteCount;
    public final long updateTime;
    public final RecordValue otherValue;
    public final Token sharedVoter;
    public final SyncLocationInfo sharedLocation;

    /**
     * Reads six fields in write's order: value string, count, update time, other-value string,
     * voter string and location string. Both record strings are decoded against the same subtree,
     * the one at this option's index.
     */
    public LocatedVoteOption(Marker template, int index, DataInput input) {
      ByteReader reader = (ByteReader) input;
      String valueLine = reader.readString();
      this.value = (valueLine == null ? null : new RecordValue(((Template) template).getSubtree(index), valueLine));
      this.voteCount = reader.readInt();
      this.updateTime = reader.readLong();
      String otherValueLine = reader.readString();
      this.otherValue = (otherValueLine == null ? null : new RecordValue(((Template) template).getSubtree(index), otherValueLine));
      this.sharedVoter = Token.parseTokenOrNull(reader.readString());
      String sharedLocationLine = reader.readString();
      this.sharedLocation = (sharedLocationLine == null ? null : SyncLocationInfo.create(sharedLocationLine));
    }

    /**
     * The first three tokens are required. The last three are taken only while the iterator has
     * more, so an iterator that ends after updateTime leaves otherValue, sharedVoter and
     * sharedLocation null.
     */
    public LocatedVoteOption(Marker template, int index, Iterator<String> input) {
      String valueLine = input.next();
      // A null token leaves value null instead of building an empty record.
      this.value = (valueLine == null ? null : new RecordValue(((Template) template).getSubtree(index), valueLine));
      this.voteCount = Integer.parseInt(input.next());
      this.updateTime = Long.parseLong(input.next());
      String otherValueLine = input.hasNext() ? input.next() : null;
      this.otherValue = (otherValueLine == null ? null : new RecordValue(((Template) template).getSubtree(index), otherValueLine));
      String sharedVoterLine = input.hasNext() ? input.next() : null;
      this.sharedVoter = Token.parseTokenOrNull(sharedVoterLine);
      String sharedLocationLine = input.hasNext() ? input.next() : null;
      this.sharedLocation = (sharedLocationLine == null ? null : SyncLocationInfo.create(sharedLocationLine));
    }

    public JsonObject toJsonObject() {
      JsonObject result = new JsonObject();
      // Records are emitted as their record maps, and a missing record, voter or location is
      // passed to put as null.
      result.put("value", (value == null ? null : value.toRecordMap()));
      result.json.addProperty("voteCount", Integer.valueOf(voteCount));
      result.json.addProperty("updateTime", Long.valueOf(updateTime));
      result.put("otherValue", (otherValue == null ? null : otherValue.toRecordMap()));
      result.put("sharedVoter", (sharedVoter == null ? null : sharedVoter.toString()));
      result.put("sharedLocation", (sharedLocation == null ? null : sharedLocation.toJson()));
      return result;
    }

    @Override
    public String toString() {
      return "{ "
          + "value = " + value + ", "
          + "voteCount = " + voteCount + ", "
          + "updateTime = " + Utils.formatDate(new Date(updateTime)) + ", "
          + "otherValue = " + otherValue + ", "
          + "sharedVoter = " + sharedVoter + ", "
          + "sharedLoc = " + sharedLocation
          + " }";
    }
  }

  // ======================================================================
  // Immutable fields
  // ======================================================================

  public final LocatedVoteOption[] options;

  // ======================================================================
  // Constructors
  // ======================================================================

  public LocatedVoteSet(Marker template, DataInput input) {
    super(input);
    ByteReader reader = (ByteReader) input;
    // The count comes first and sizes the array, and each option is built with its position so it
    // picks the matching template subtree.
    int length = reader.readInt();
    this.options = new LocatedVoteOption[length];
    for (int i = 0; i < length; i++) {
      options[i] = new LocatedVoteOption(template, i, reader);
    }
  }

  public LocatedVoteSet(Marker template, Iterator<String> input) {
    super(input);
    int length = Integer.parseInt(input.next());
    this.options = new LocatedVoteOption[length];
    for (int i = 0; i < length; i++) {
      options[i] = new LocatedVoteOption(template, i, input);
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
    return getAnswer(index) != null;
  }

  @Override
  public synchronized int getCount(int index) {
    // Yields 1 only when getAnswer finds a record with values at this index, otherwise 0.
    return (hasVotes(index) ? 1 : 0);
  }

  @Override
  public synchronized long getVoteCount(int index) {
    // Indexes at or past the end yield 0 instead of throwing.
    return (index < options.length ? options[index].voteCount : 0L);
  }

  @Override
  public synchronized long getTouchCount() {
    long result = 0L;
    // Takes the largest single count, not the sum: counts 4, 9 and 1 give 9 here, while getTotal
    // gives 14.
    for (LocatedVoteOption option : options) {
      if (option.voteCount > result) {
        result = option.voteCount;
      }
    }
    return result;
  }

  @Override
  public synchronized long getTotal() {
    long result = 0L;
    for (LocatedVoteOption option : options) {
      // Each int count is widened to long before adding, so the sum of many large counts cannot
      // wrap.
      result += (long) option.voteCount;
    }
    return result;
  }

  @Override
  public long getTouches(int index) {
    // Reports the option's update time rather than a count, and the index must be below size().
    return options[index].updateTime;
  }

  @Override
  public FieldValue getAnswer(int index) {
    if (index < options.length) {
      RecordValue value = options[index].value;
      // Both a missing record and a record without values count as no answer, so hasVotes returns
      // false and getCount returns 0 for them.
      return (value == null || !value.hasValues() ? null : value);
    }
    return null;
  }

  /**
   * Applies the same rule to otherValue: null for an out-of-range index, a missing record or a
   * record with no values.
   */
  public FieldValue getOtherValue(int index) {
    if (index < options.length) {
      RecordValue value = options[index].otherValue;
      return (value == null || !value.hasValues() ? null : value);
    }
    return null;
  }

  public Token getSharedVoter(int index) {
    // Returns the stored token, which may itself be null, or null past the end.
    return (index < options.length ? options[index].sharedVoter : null);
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
      LocatedVoteOption option = options[i];
      // Records are written with serialize() even when empty, and only a missing record becomes a
      // null string; the field order must match the DataInput constructor.
      builder.appendString(option.value == null ? null : option.value.serialize());
      builder.appendInt(option.voteCount);
      builder.appendLong(option.updateTime);
      builder.appendString(option.otherValue == null ? null : option.otherValue.serialize());
      // The voter is written with appendId, while the reader takes it back as a string and parses
      // it with Token.parseTokenOrNull.
      builder.appendId(option.sharedVoter);
      builder.appendString(option.sharedLocation == null ? null : option.sharedLocation.toCsvLine());
      if (((JsonLogger) ActivityLauncher.jsonLogger).featureEnabled) {
        builder.log("value[" + i + "]", option.value == null ? null : option.value.serialize());
        builder.log("voteCount[" + i + "]", option.voteCount);
        builder.log("updateTime[" + i + "]", option.updateTime);
        builder.log("otherValue[" + i + "]", option.otherValue == null ? null : option.otherValue.serialize());
        builder.log("sharedVoter[" + i + "]", option.sharedVoter);
        builder.log("sharedLoc[" + i + "]", option.sharedLocation == null ? null : option.sharedLocation.toCsvLine());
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
    output.appendInt(options.length);
    for (LocatedVoteOption option : options) {
      // Unlike write, an empty record is emitted as null here, so the CSV output does not tell an
      // empty record apart from a missing one.
      if (option.value == null || !option.value.hasValues()) {
        output.appendNull();
      } else {
        output.appendString(option.value.serialize());
      }
      output.appendInt(option.voteCount);
      output.appendLong(option.updateTime);
      if (option.otherValue == null || !option.otherValue.hasValues()) {
        output.appendNull();
      } else {
        output.appendString(option.otherValue.serialize());
      }
      // Voter and location always produce an entry, either null or text, so every option fills the
      // same six CSV slots the Iterator constructor reads.
      if (option.sharedVoter == null) {
        output.appendNull();
      } else {
        output.appendString(option.sharedVoter.toString());
      }
      if (option.sharedLocation == null) {
        output.appendNull();
      } else {
        output.appendString(option.sharedLocation.toCsvLine());
      }
    }
  }

  @Override
  public void toJson(JsonObject output) {
    super.toJson(output);
    JsonArray optionLines = new JsonArray();
    for (LocatedVoteOption option : options) {
      // Each option becomes one JSON object in the optionLines array, in option order.
      optionLines.json.add(option.toJsonObject().json);
    }
    output.put("optionLines", optionLines);
  }
}
