package app.poll.vote;

import app.binary.PacketBuilder;
import app.form.field.FieldValue;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.serialization.JsonObject;
import app.ui.util.ActivityLauncher;

import contact.DataInput;
import contact.ListSerializer;
import contact.ProtocolConstants;
import contact.ProtocolMarker;

import java.util.Iterator;

/** Stores the statistics of the poll */
public abstract class PollStats {

  /** The vote counters */
  public final PollCounters counts;

  /**
   * Returns the total touch count
   *
   * @return the total touch count
   */
  public abstract long getTouchCount();

  /**
   * Returns the number of touches on the sub poll buttons
   *
   * @param ans the answer index
   * @return the number of touches on the sub poll buttons
   */
  public long getTouches(int ans) {
    return 0;
  }

  /**
   * Returns the number of answers
   *
   * @return the number of answers
   */
  public abstract int size();

  /**
   * Returns the vote count of an answer
   *
   * @param i the answer index
   * @return the vote count
   */
  public abstract long getVoteCount(int i);

  /**
   * Returns if the option has any votes
   *
   * @param i the option index
   * @return true if this option has votes
   */
  public boolean hasVotes(int i) {
    return getCount(i) > 0;
  }

  /**
   * Returns the number of unique voters
   *
   * @param i the option index
   * @return the number of voters
   */
  public abstract int getCount(int i);

  /**
   * Returns the total number of unique voters
   *
   * @return the total number of unique voters
   */
  public abstract long getTotal();

  /**
   * Writes the vote statistics to an packet builder
   *
   * @param builder the packet builder
   */
  public void write(ProtocolMarker builder) {
    // The three counters are written in a fixed order that readers of the packet depend on;
    // subclasses append their own fields after them.
    PollCounters counts = this.counts;
    long subPollTouches = counts.subPollTouchCount;
    PacketBuilder packet = (PacketBuilder) builder;
    packet.appendLong(subPollTouches);
    packet.appendLong(counts.voteTouchCount);
    packet.appendLong(counts.commentCount);
    // Debug labels are added only while tracing is enabled.
    if (ActivityLauncher.instance.traceEnabled) {
      packet.appendField("subPollTouchCount", Long.valueOf(counts.subPollTouchCount));
      packet.appendField("voteTouchCount", Long.valueOf(counts.voteTouchCount));
      packet.appendField("commentCount", Long.valueOf(counts.commentCount));
    }
  }

  /**
   * Creates the poll stats from a response read off the network
   *
   * @param poll the poll field
   * @param reader the packet reader
   * @return the poll stats
   */
  public static PollStats create(Marker poll, DataInput reader) {
    byte type;

    // A missing reader gives no stats at all rather than empty stats.
    if (reader == null) return null;

    Template template = (Template) poll;
    type = template.getKind();

    switch (type) {
      // The template kind chooses the stats layout; kinds that are neither listed nor known chat
      // types return null.
      case 70:
        return new LocatedVoteSet(template, reader);

      case 71:
        return new EmptyStats(reader);

      case 76:
        return new NumberStats(reader);

      case 78:
        return new TextStats(reader);

      default:
        if (ProtocolConstants.isKnownChatType(type)) {
          return new BasicVoteSet(reader);
        } else {
          return null; // Unknown poll type
        }
    }
  }

  /**
   * Loads the serialized stats
   *
   * @param iter the stats data
   */
  public PollStats(Iterator<String> iter) {
    this.counts = new PollCounters(iter);
  }

  /**
   * Loads the serialized stats
   *
   * @param reader the stats data
   */
  public PollStats(DataInput reader) {
    this.counts = new PollCounters(reader);
  }

  /**
   * Appends the statistics to a list
   *
   * @param list the list to update
   */
  public void appendCsv(ListSerializer list) {
    // Same counter order as write, so the list and the packet forms match.
    PollCounters counts = this.counts;
    list.appendLong(counts.subPollTouchCount);
    list.appendLong(counts.voteTouchCount);
    list.appendLong(counts.commentCount);
  }

  /**
   * Appends a description of the statistics
   *
   * @param b the builder to append to
   */
  public void appendTo(StringBuilder b) {
    counts.appendTo(b);
  }

  /**
   * Gets the answer at the specified index
   *
   * @param ans the answer index
   * @return the answer
   */
  public abstract FieldValue getAnswer(int ans);

  /**
   * Writes the statistics to a JSON object
   *
   * @param json the JSON object
   */
  public void toJson(JsonObject json) {
    PollCounters counts = this.counts;
    // Each counter becomes a named JSON field.
    Long subPollTouches = counts.subPollTouchCount;
    com.google.gson.JsonObject node = json.json;
    node.addProperty("subPollTouchCount", subPollTouches);
    Long voteTouches = counts.voteTouchCount;
    com.google.gson.JsonObject voteNode = json.json;
    voteNode.addProperty("voteTouchCount", voteTouches);
    Long comments = counts.commentCount;
    com.google.gson.JsonObject commentNode = json.json;
    commentNode.addProperty("commentCount", comments);
  }

}
