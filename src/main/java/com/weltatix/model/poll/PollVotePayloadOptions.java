/*
 * A vote payload for a choice poll with a type byte, holding the index lists that were added and
 * removed since the last answer.
 */
package com.weltatix.model.poll;

/**
 * A vote on a choice poll: the option indexes picked and dropped, one location line per pick.
 */
public class PollVotePayloadOptions extends PollVotePayload {
	public final byte type;
	public final int[] additions;
	public final int[] removals;

	public PollVotePayloadOptions(byte type, int[] additions, int[] removals, String locInfo) {
		super(locInfo);
		this.type = type;
		this.additions = additions;
		this.removals = removals;
	}
}
