package app.poll.vote;

import app.form.field.FieldValue;

import com.weltatix.model.poll.PollVotePayload;
import com.weltatix.model.poll.SyncLocationInfo;

/**
 * A local answer for one poll; the subclass chosen depends on the poll type.
 */
public abstract class PollAnswer {

	public abstract FieldValue getAnswerAt(int choice);

	public abstract void setAnswerAt(int choice, String value);

	public abstract boolean hasAnswerAt(int choice);

	/**
	 * Gets a string representation of this answer for storage.
	 * @return a string representation of this answer for storage
	 */
	public abstract String toText();

	/**
	 * Gets a payload for this answer, given the specified previous answer
	 * for diff'ing with the current answer, if possible.
	 * @param previous the previous answer, or null
	 * @param location the location
	 * @return a payload representing this answer
	 */
	public abstract PollVotePayload toPayload(PollAnswer previous, final SyncLocationInfo location);

	public abstract PollAnswer copy();

	/**
	 * Types 76, 78 and 70 map to number, text and mixed answers; every other type falls back to an
	 * option vote. Each new answer copies its values from the state's current answer.
	 */
	public static PollAnswer create(
	        final PollStateView view) {

	    PollAnswer answer = null;

		final PollState state = (PollState) view;
		final byte pollType = state.getPollType();
		if (pollType == 76) {
			answer = new NumberAnswer(state);
		} else if (pollType == 78) {
			answer = new TextAnswer(state);
        } else if (pollType == 70) {
            answer = new MixedVote(state);
		} else {
			answer = new OptionVote(state);
		}
		return answer;
	}
}
