package app.poll.vote;

import app.form.field.FieldValue;

import contact.DataInput;
import contact.ProtocolMarker;

import java.util.Iterator;

/** An empty statistics for a question type */
public class EmptyStats extends PollStats {

  /** {@inheritDoc} */
  @Override
  public void write(ProtocolMarker builder) {
    super.write(builder);
  }

  /** {@inheritDoc} */
  @Override
  public int getCount(int i) {
    return 0;
  }

  /** {@inheritDoc} */
  @Override
  public long getTotal() {
    return 0;
  }

  /** {@inheritDoc} */
  @Override
  public long getTouchCount() {
    return 0;
  }

  /** {@inheritDoc} */
  @Override
  public int size() {
    return 0;
  }

  /** {@inheritDoc} */
  @Override
  public long getVoteCount(int i) {
    return 0;
  }

  /** {@inheritDoc} */
  @Override
  public FieldValue getAnswer(int ans) {
    return null;
  }

  /**
   * Initializes an empty statistics
   *
   * @param reader the packet reader
   */
  public EmptyStats(DataInput reader) {
    // Reads only the shared counters from the packet.
    super(reader);
  }

  /**
   * Loads the serialized stats
   *
   * @param iter the stats data
   */
  public EmptyStats(Iterator<String> iter) {
    super(iter);
  }

}
