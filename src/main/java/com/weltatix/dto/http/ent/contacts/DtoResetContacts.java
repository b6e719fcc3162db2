/*
 * Carries an array of token ids for a contacts reset request.
 */
package com.weltatix.dto.http.ent.contacts;

import app.serialization.JsonEntity;
import app.token.Token;

public class DtoResetContacts extends JsonEntity {
    public Token[] singleIds;
}
