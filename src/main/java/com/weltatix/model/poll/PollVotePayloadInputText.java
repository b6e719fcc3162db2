/*
 * A vote payload for a text answer, with hasValue marking whether value holds a new answer.
 */
package com.weltatix.model.poll;

/**
 * A text answer; hasValue is false when the answer did not change or is empty, and then value is
 * null.
 */
public class PollVotePayloadInputText extends PollVotePayload {
	public final boolean hasValue;
	public final String value;

	public PollVotePayloadInputText(boolean hasValue, String value, String locInfo) {
		super(locInfo);
		this.hasValue = hasValue;
		this.value = value;
	}
}
