/*
 * Carries a contact delete request: a name and a token id, flagged as a delete because isDelete
 * returns true.
 */
package com.weltatix.dto.http.ent.contacts;

import app.message.model.MessageMarker;
import app.serialization.JsonEntity;
import app.token.Token;

public class ContactDeleteAction extends JsonEntity implements MessageMarker {

    public String name;
    public Token singleId;

    @Override
    public boolean isDelete() {
        return true;
    }
}
