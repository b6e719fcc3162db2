/*
 * Immutable input pairing a multicastId token with an evraLioName; both fields are set once in the
 * constructor and never change.
 */
package com.weltatix.dto.junk;

import app.serialization.JsonEntity;
import app.token.Token;

public class DtoEntEtlDownloadIn extends JsonEntity {
	public final Token multicastId;
	public final String evraLioName;

	public DtoEntEtlDownloadIn(Token multicastId, String evraLioName) {
		this.multicastId = multicastId;
		this.evraLioName = evraLioName;
	}
}
