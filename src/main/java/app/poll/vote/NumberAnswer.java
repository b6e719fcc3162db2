/*
 * Holds a single numeric poll answer as a LongValue and returns it for any choice index. It can be
 * built from stored text, from the answer a poll state already holds, or from an existing value.
 * toText gives the stored form, and toPayload turns the answer into a number payload only when it
 * differs from the previous answer.
 */
package app.poll.vote;

import contact.ListSerializer;
import app.form.field.FieldValue;
import app.form.field.LongValue;
import app.util.TextUtils2;
import app.util.Utils;

import com.weltatix.model.poll.PollVotePayload;
import com.weltatix.model.poll.PollVotePayloadInputNumber;
import com.weltatix.model.poll.SyncLocationInfo;

public class NumberAnswer extends PollAnswer {

	public NumberAnswer(
		final String askAnswerAsString) {

		super();

		if (askAnswerAsString == null) {
			this.value = null;
		} else {
			final String s = askAnswerAsString.trim();
			// Blank text and the literal "null" both give no value, so the "null" that toText
			// writes reads back as an absent answer.
			this.value = s.equals("") || s.equals("null") ? null : new LongValue(s);
		}
	}

	@Override
	public FieldValue getAnswerAt(final int choice) {
		return value;
	}

	@Override
	public boolean hasAnswerAt(final int choice) {
		return this.value != null;
	}

	@Override
	public void setAnswerAt(final int choice, final String value) {
		// Unlike the String constructor, this input is not trimmed before the LongValue is built.
		this.value = TextUtils2.isNullOrEmpty(value) ? null : new LongValue(value);
	}

	@Override
	public synchronized String toText() {
		return value == null ? "null" : String.valueOf(this.value);
	}

	@Override
	public synchronized PollVotePayload toPayload(final PollAnswer previous, final SyncLocationInfo location) {
		final Long number;
		final boolean isPresent;
		final String label;
		// The number is sent only when a value exists and either there is no previous answer or
		// the previous value differs, and previous must be a NumberAnswer for the cast. For
		// example, previous 5 with current 5 gives an absent payload, while previous 5 with
		// current 7 sends 7.
		if (this.value != null && (previous == null || !Utils.equalsSafe(((NumberAnswer) previous).value, this.value))) {
                	number = this.value.value;
                	isPresent = true;
                	// The label is the location's CSV line, wrapped as one serialized list entry.
                	final ListSerializer serializer = new ListSerializer();
                	final String line = location.toCsvLine();
                	serializer.appendString(line);
                	label = serializer.toString();
		} else {
			isPresent = false;
			number = null;
			label = null;
		}
		return new PollVotePayloadInputNumber(isPresent, number, label);
	}

	public NumberAnswer(
		final PollStateView view) {

		// The view must be a PollState. If the state holds no answer, the value stays null;
		// otherwise the same LongValue instance is shared.
		final PollState state = (PollState) view;
		final NumberAnswer answer = (NumberAnswer) state.getAnswer();
		if (answer != null) {
			this.value = answer.value;
		}
	}

	public NumberAnswer(
		final LongValue value) {

		this.value = value;
	}

	@Override
	public synchronized PollAnswer copy() {
		// The copy shares this LongValue instance rather than building a new one.
		return new NumberAnswer(this.value);
	}

	/**
	 * The answer's number value (if any)
	 */
	public LongValue value;
}
