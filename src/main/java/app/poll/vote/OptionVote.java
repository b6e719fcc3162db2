package app.poll.vote;

import app.form.field.BooleanValue;
import app.form.field.FieldValue;
import app.form.logic.Template;
import app.ui.util.ActivityLauncher;
import app.util.ArrayUtils;

import com.weltatix.model.poll.PollVotePayload;
import com.weltatix.model.poll.PollVotePayloadOptions;
import com.weltatix.model.poll.SyncLocationInfo;

import contact.ListSerializer;

import java.util.Arrays;

/**
 * A poll answer holding one selected flag per option.
 */
public class OptionVote extends PollAnswer {

  /** The poll type */
  public final byte type;

  /** The options */
  public boolean[] selected;

  /**
   * Returns true if this option is selected
   *
   * @param i an index
   * @return true if this option is selected
   */
  @Override
  public synchronized boolean hasAnswerAt(int i) {
    // Options past the end of the array read as not selected.
    return i < selected.length && selected[i];
  }

  /**
   * Toggles that the specified option is selected
   *
   * @param i an index
   * @return true if the option is now selected
   */
  public final synchronized boolean toggle(int i) {
    boolean newValue;
    if (i < selected.length) {
      // Toggle current value
      newValue = !selected[i];
      selected[i] = newValue;
    } else {
      // New values are always true
      newValue = true;
      // Selecting past the end grows the array to i + 1, leaving the new gap unselected. For
      // example, toggling 4 on a length-2 array gives length 5 with only index 4 newly set.
      boolean[] newOptions = new boolean[i + 1];
      System.arraycopy(selected, 0, newOptions, 0, selected.length);
      newOptions[i] = newValue;
      this.selected = newOptions;
    }
    return selected[i];
  }

  /**
   * Sets that this option is the only selected option
   *
   * @param i an index
   */
  public final synchronized void select(int i) {
    // Other options are cleared only when this one became selected; toggling off a selected option
    // leaves every option unselected.
    if (toggle(i)) {
      for (int ii = 0; ii < selected.length; ++ii) {
        if (ii != i) selected[ii] = false;
      }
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
    int [] addIds = null;
    int [] delIds = null;

    if (answer == null) {
      // Replace everything with the options
      for (int i = 0; i < selected.length; ++i) {
        if (!selected[i]) continue;
        if (addIds == null) {
          addIds = new int[] {i};
        } else {
          addIds = ArrayUtils.appendInt(addIds, i);
        }
      }
    } else {
      // Only send the options that changed
      for (int i = 0; i < selected.length; ++i) {
        boolean nw = hasAnswerAt(i);
        boolean old = answer.hasAnswerAt(i);
        if (nw == old) continue;
        if (nw) {
          if (addIds == null) {
            addIds = new int[] {i};
          } else {
            addIds = ArrayUtils.appendInt(addIds, i);
          }
        } else {
          if (delIds == null) {
            delIds = new int[] {i};
          } else {
            delIds = ArrayUtils.appendInt(delIds, i);
          }
        }
      }
    }

    ListSerializer locations = new ListSerializer();

    // One location line is written per added id so the two lists line up; removals carry no
    // location.
    if (addIds != null) {
      for (int i : addIds) {
        locations.appendString(location.toCsvLine());
      }
    }

    String locationsStr = locations.toString();

    return new PollVotePayloadOptions(type, addIds, delIds, locationsStr);
  }

  /** {@inheritDoc} */
  @Override
  public synchronized String toText() {
    ListSerializer list = new ListSerializer();

    for (boolean value : selected) {
      list.appendBoolean(value);
    }

    return list.toString();
  }

  /**
   * Creates a new answer for an option poll
   *
   * @param type the type
   * @param selected the options
   */
  public OptionVote(byte type, boolean[] selected) {
    this.type = type;
    this.selected = selected;
  }

  /**
   * Creates a new answer for an option poll
   *
   * @param state the states of the poll
   */
  public OptionVote(PollStateView state) {
    PollState data = (PollState) state;
    this.type = data.getPollType();

    OptionVote answer = (OptionVote) data.getAnswer();
    if (answer != null) {
      // The array is copied so this vote can be edited without changing the stored answer.
      this.selected = new boolean[answer.selected.length];
      System.arraycopy(answer.selected, 0, this.selected, 0, selected.length);
      return;
    }

    BasicVoteSet snap = (BasicVoteSet) data.getSnapshot();

    if (snap == null) {
      this.selected = new boolean[((Template) data.getRecord()).group.countChildren()];
      return;
    }

    this.selected = new boolean[snap.size()];

    // An option starts selected when the snapshot reports any votes for it.
    for (int i = 0; i < selected.length; ++i) {
      this.selected[i] = snap.hasVotes(i);
    }
  }

  /** {@inheritDoc} */
  @Override
  public FieldValue getAnswerAt(int ans) {
    return new BooleanValue(hasAnswerAt(ans));
  }

  /** {@inheritDoc} */
  @Override
  public synchronized PollAnswer copy() {
    boolean[] values = new boolean[selected.length];
    System.arraycopy(selected, 0, values, 0, selected.length);
    return new OptionVote(type, values);
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return "values = " + Arrays.toString(selected);
  }

  /** {@inheritDoc} */
  @Override
  public void setAnswerAt(int ans, String value) {
    // Types 74 and 79 allow a single selection, 72 toggles and also copies the value to the
    // clipboard when the option ends up selected, and every other type toggles.
    switch (type) {
      case 74:
      case 79:
        select(ans);
        break;

      case 72:
        toggle(ans);
        if (hasAnswerAt(ans)) {
          ActivityLauncher.instance.setClipboard(value);
        }
        break;

      default:
        toggle(ans);
    }
  }

}
