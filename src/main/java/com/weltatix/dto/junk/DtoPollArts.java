/*
 * Bundles an enterprise id, a list of DtoEvraLio entries and a token-to-token changeMap; create
 * stores all three references as given on a new instance, without copying.
 */
package com.weltatix.dto.junk;

import app.serialization.JsonEntity;
import app.token.Token;

import java.util.List;
import java.util.Map;

public class DtoPollArts extends JsonEntity {
	public Token enterpriseId;
	public List<DtoEvraLio> evraLioList;
	public Map<Token, Token> changeMap;

	/* Factory methods */

	public static DtoPollArts create(Token enterpriseId, List<DtoEvraLio> evraLioList,
		Map<Token, Token> changeMap) {
		DtoPollArts dto = new DtoPollArts();
		dto.enterpriseId = enterpriseId;
		dto.evraLioList = evraLioList;
		dto.changeMap = changeMap;
		return dto;
	}
}
