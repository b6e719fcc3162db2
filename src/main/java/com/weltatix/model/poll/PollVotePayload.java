/*
 * Base of every vote payload; each subclass adds the kind of answer, and all of them carry the
 * location text.
 */
package com.weltatix.model.poll;

/**
 * The part of a vote that goes to the server: only what changed against the previous answer,
 * with the location the vote was cast at (a list of CSV lines).
 */
public abstract class PollVotePayload {
	public final String locInfo;

	public PollVotePayload(String locInfo) {
		this.locInfo = locInfo;
	}
}
