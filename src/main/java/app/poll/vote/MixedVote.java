package app.poll.vote;

import app.form.field.FieldList;
import app.form.field.FieldValue;
import app.form.field.RecordValue;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.util.ArrayUtils;
import app.util.Utils;

import com.weltatix.model.poll.PollVotePayload;
import com.weltatix.model.poll.PollVotePayloadMix;
import com.weltatix.model.poll.SyncLocationInfo;

import contact.ListSerializer;

import java.util.Arrays;

/**
 * A poll answer holding one record per sub-question, indexed the same way as the subtrees of the
 * source template. Empty records are treated the same as null everywhere.
 */
public class MixedVote extends PollAnswer {

  /** The answers map */
  public final RecordValue[] answers;

  /** The record of the poll */
  public final Marker source;

  /**
   * Returns the stored answer at this index
   *
   * @param i the poll answer
   * @return the answer at this index
   */
  @Override
  public synchronized FieldValue getAnswerAt(int i) {
    // Indexes past the end read as unanswered; a negative index still throws.
    if (i >= answers.length) return null;
    RecordValue record = answers[i];
    if (record != null && record.hasValues()) return record;
    return null;
  }

  /**
   * Returns true if this answer is set
   *
   * @param i an index
   * @return true if this answer is set
   */
  @Override
  public synchronized boolean hasAnswerAt(int i) {
    return getAnswerAt(i) != null;
  }

  /**
   * Sets the answer at the specified index
   *
   * @param i an index
   * @param value the serialized answer, or <code>null</code> to clear it
   */
  @Override
  public synchronized void setAnswerAt(int i, String value) {
    if (value == null) {
      this.answers[i] =  null;
    } else {
      // The source must be a Template, since each record is parsed against the subtree at the same
      // index.
      FieldList sub = ((Template) source).getSubtree(i);
      RecordValue record = new RecordValue(sub, value);
      // A record that parses to no values is stored as null, so clearing and empty input look the
      // same to the payload diff.
      answers[i] = record.hasValues() ? record : null;
    }
  }


  /**
   * Converts an answer representation to a snapshot answer representation
   *
   * @param answer the answer to compare with, or <code>null</code>
   * @param location the location of the vote
   * @return an answer representation to send
   */
  @Override
  public synchronized PollVotePayload toPayload(PollAnswer answer, SyncLocationInfo location) {
    int [] setIds = null;
    int [] delIds = null;
    String [] values = null;

    if (answer == null) {
      // Replace everything with the options
      for (int i = 0; i < answers.length; ++i) {
        RecordValue record = answers[i];
        if (record == null || !record.hasValues()) continue;
        if (setIds == null) {
          setIds = new int[] {i};
          values = new String[] {record.serialize()};
        } else {
          setIds = ArrayUtils.appendInt(setIds, i);
          values = ArrayUtils.appendElement(values, record.serialize());
        }
      }
    } else {
      for (int i = 0; i < answers.length; ++i) {
        // Don't send unchanged votes
        RecordValue current = answers[i];
        RecordValue poll = (RecordValue) answer.getAnswerAt(i);
        // Unchanged slots are skipped; a slot that is null on one side and empty on the other only
        // counts as unchanged if equalsSafe treats them as equal.
        if (Utils.equalsSafe(current, poll)) continue;

        // A slot that is now null or empty but differed from the old answer becomes a delete.
        if (current == null || !current.hasValues()) {
          if (delIds == null) {
            delIds = new int[] {i};
          } else {
            delIds = ArrayUtils.appendInt(delIds, i);
          }
        } else {
          if (setIds == null) {
            setIds = new int[] {i};
            values = new String[] {current.serialize()};
          } else {
            setIds = ArrayUtils.appendInt(setIds, i);
            values = ArrayUtils.appendElement(values, current.serialize());
          }
        }
      }
    }

    ListSerializer locations = new ListSerializer();

    // One location line is written per set id, so the location list stays the same length as
    // setIds and values; deletes carry no location. For example, setIds {0, 2} gives two identical
    // location lines.
    if (setIds != null) {
      for (int i : setIds) {
        locations.appendString(location.toCsvLine());
      }
    }

    String locationsStr = locations.toString();

    return new PollVotePayloadMix(setIds, delIds, values, locationsStr);
  }

  /** {@inheritDoc} */
  @Override
  public synchronized String toText() {
    ListSerializer list = new ListSerializer();

    for (RecordValue value : answers) {
      if (value == null || !value.hasValues()) {
        // Empty slots are kept as nulls so positions in the text still match answer indexes.
        list.appendNull();
      } else {
        ListSerializer record = new ListSerializer();
        value.write(record);
        list.appendString(record.toString());
      }
    }

    return list.toString();
  }

  /**
   * Creates a new mixed vote
   *
   * @param record the record
   * @param answers the answers
   */
  public MixedVote(Marker record, RecordValue[] answers) {
    this.source = record;
    this.answers = answers;
  }

  /**
   * Creates a new mixed vote
   *
   * @param state the states of the poll
   */
  public MixedVote(PollStateView state) {
    PollState data = (PollState) state;
    this.source = data.getRecord();

    MixedVote answer = (MixedVote) data.getAnswer();
    if (answer != null) {
      // An existing answer's array is shared, not copied, so edits through either vote show in
      // both.
      this.answers = answer.answers;
      return;
    }

    LocatedVoteSet snap = (LocatedVoteSet) data.getSnapshot();

    if (snap == null) {
      // With no snapshot, the array is sized from the template group with every slot unanswered.
      this.answers = new RecordValue[((Template) data.getRecord()).group.countChildren()];
      return;
    }

    boolean result = data.hasResult();

    int len = snap.size();
    this.answers = new RecordValue[len];

    for (int i = 0; i < len; ++i) {
      // Once a result exists, choices come from the poll state instead of the snapshot answers.
      this.answers[i] = result ? data.getChoice(i) : (RecordValue) snap.getAnswer(i);
    }
  }

  /** {@inheritDoc} */
  @Override
  public synchronized PollAnswer copy() {
    // Only the array is copied; the RecordValue objects are shared with the copy.
    RecordValue[] values = new RecordValue[answers.length];
    System.arraycopy(answers, 0, values, 0, answers.length);
    return new MixedVote(source, values);
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return "values = " + Arrays.toString(answers);
  }

}
