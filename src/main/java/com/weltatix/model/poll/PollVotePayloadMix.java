/*
 * A vote payload for a mixed poll that pairs each set index with the value given for it, by
 * position.
 */
package com.weltatix.model.poll;

/**
 * A vote on a mixed poll (type 70): the option indexes set and cleared, and the value given for
 * each set index, in the same order.
 */
public class PollVotePayloadMix extends PollVotePayloadOptions {
	public final String[] insertValues;

	public PollVotePayloadMix(int[] setIds, int[] delIds, String[] insertValues, String locInfo) {
		// The type byte is always 70 here.
		super((byte) 70, setIds, delIds, locInfo);
		this.insertValues = insertValues;
	}
}
