/*
 * Mutable vote payload for a poll: an input string, arrays of insert and delete indexes, and a
 * section map.
 */
package com.weltatix.dto.junk;

import app.serialization.JsonEntity;
import app.serialization.JsonObject;
import app.token.Token;

public class DtoPollVote extends JsonEntity {
	public Token pollId;
	public String input;
	public int[] inserts;
	public int[] deletes;
	public JsonObject sectionMap;
}
