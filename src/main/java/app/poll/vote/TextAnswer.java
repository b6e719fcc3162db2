/*
 * Holds a single free-text poll answer as a StringValue and returns it for any choice index. It
 * can be built from raw text, from the answer a poll state already holds, or from an existing
 * value. toText gives the stored form, and toPayload builds a text payload only for a new,
 * non-empty answer.
 */
package app.poll.vote;

import contact.ListSerializer;
import app.form.field.FieldValue;
import app.form.field.StringValue;
import app.util.Utils;

import com.weltatix.model.poll.PollVotePayload;
import com.weltatix.model.poll.PollVotePayloadInputText;
import com.weltatix.model.poll.SyncLocationInfo;

public class TextAnswer extends PollAnswer {

	public TextAnswer(
		final String text) {

		super();
		// Text is kept as given, without trimming, and the literal "null" becomes a value rather
		// than an absent answer.
		this.value = text == null ? null : new StringValue(text);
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
		this.value = value == null ? null : new StringValue(value);
	}

	@Override
	public synchronized String toText() {
		return value == null ? "null" : String.valueOf(this.value);
	}

	public TextAnswer(
		final PollStateView view) {

		final PollState state = (PollState) view;
		// The view must be a PollState. The state's current StringValue is shared when present;
		// otherwise the value stays null.
		final TextAnswer answer = (TextAnswer) state.getAnswer();
		if (answer != null) {
			this.value = answer.value;
		}
	}

	@Override
	public synchronized PollVotePayload toPayload(final PollAnswer previous, final SyncLocationInfo location) {
		final String text;
		final boolean isPresent;
	    final String label;
		// Empty text counts as no answer. Otherwise the text is sent only when there is no
		// previous answer or the previous value differs, and previous must be a TextAnswer for the
		// cast. For example, previous "yes" with current "yes" gives an absent payload.
		if (this.value != null && !this.value.value.isEmpty() && (previous == null || !Utils.equalsSafe(((TextAnswer) previous).value, this.value))) {
		        text = this.value.value;
		        isPresent = true;
            	final ListSerializer serializer = new ListSerializer();
            	final String line = location.toCsvLine();
            	serializer.appendString(line);
            	label = serializer.toString();
		} else {
		    isPresent = false;
            text = null;
            label = null;
		}
		return new PollVotePayloadInputText(isPresent, text, label);
	}

	public TextAnswer(
			final StringValue value) {

		this.value = value;
	}

	/**
	 * The answer's string value (if any)
	 */
	public StringValue value;

	@Override
	public synchronized PollAnswer copy() {
		// The copy shares this StringValue instance.
		return new TextAnswer(this.value);
	}
}
