/*
 * Carries one poll id token as a mutable public field.
 */
package com.weltatix.dto.junk;

import app.serialization.JsonEntity;
import app.token.Token;

public class DtoPollId extends JsonEntity {
	public Token pollId;
}
