/*
 * Wraps one contact record for insert or update; isDelete returns false, which tells it apart from
 * a delete action.
 */
package com.weltatix.dto.http.ent.contacts;

import app.contact.model.ContactRecord;
import app.message.model.MessageMarker;
import app.serialization.JsonEntity;

public class ContactUpsertAction extends JsonEntity implements MessageMarker {

    public ContactRecord contact;

    @Override
    public boolean isDelete() {
        return false;
    }
}
