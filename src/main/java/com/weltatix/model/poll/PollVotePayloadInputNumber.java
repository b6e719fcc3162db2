/*
 * A vote payload for a number answer; hasValue tells an unchanged answer apart from a new one.
 */
package com.weltatix.model.poll;

/**
 * A number answer; hasValue is false when the answer did not change, and then value is null.
 */
public class PollVotePayloadInputNumber extends PollVotePayload {
	public final boolean hasValue;
	public final Long value;

	public PollVotePayloadInputNumber(boolean hasValue, Long value, String locInfo) {
		super(locInfo);
		this.hasValue = hasValue;
		this.value = value;
	}
}
