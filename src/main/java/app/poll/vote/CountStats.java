package app.poll.vote;

import contact.DataInput;

import java.util.Iterator;

/**
 * Stats for a single-valued poll, where one value and one vote total stand for the whole poll.
 */
public abstract class CountStats extends EmptyStats {

  /**
   * Returns the number of votes
   *
   * @return the number of votes
   */
  public abstract long getVotes();

  /**
   * Returns true if a value is present
   *
   * @return true if a value is present
   */
  public abstract boolean hasValue();

  /** {@inheritDoc} */
  @Override
  public int size() {
    // Always a single answer slot, whatever index is asked for.
    return 1;
  }

  /** {@inheritDoc} */
  @Override
  public int getCount(int i) {
    // One counted voter exists only while a value is present.
    return hasValue() ? 1 : 0;
  }

  /** {@inheritDoc} */
  @Override
  public long getTotal() {
    return getVotes();
  }

  /** {@inheritDoc} */
  @Override
  public long getTouchCount() {
    return getVotes();
  }

  /** {@inheritDoc} */
  @Override
  public long getVoteCount(int i) {
    return getVotes();
  }

  /**
   * Loads the serialized stats
   *
   * @param reader the stats data
   */
  public CountStats(DataInput reader) {
    super(reader);
  }

  /**
   * Loads the serialized stats
   *
   * @param iter the stats data
   */
  public CountStats(Iterator<String> iter) {
    super(iter);
  }

}
