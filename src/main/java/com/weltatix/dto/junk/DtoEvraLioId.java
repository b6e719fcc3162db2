/*
 * Wraps a single evraLio id token; the create factory fills the public field on a fresh instance.
 */
package com.weltatix.dto.junk;

import app.serialization.JsonEntity;
import app.token.Token;

public class DtoEvraLioId extends JsonEntity {
	public Token evraLioId;

	/* Factories */

	public static DtoEvraLioId create(Token evraLioId) {
		DtoEvraLioId dto = new DtoEvraLioId();
		dto.evraLioId = evraLioId;
		return dto;
	}
}
