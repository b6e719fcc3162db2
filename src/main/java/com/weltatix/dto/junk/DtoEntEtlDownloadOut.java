/*
 * Output holding a collection of poll id tokens; the constructor stores the collection reference
 * as given and does not copy it.
 */
package com.weltatix.dto.junk;

import app.serialization.JsonEntity;
import app.token.Token;

import java.util.Collection;

public class DtoEntEtlDownloadOut extends JsonEntity {
	public Collection<Token> pollIds;

	public DtoEntEtlDownloadOut(Collection<Token> pollIds) {
		this.pollIds = pollIds;
	}
}
