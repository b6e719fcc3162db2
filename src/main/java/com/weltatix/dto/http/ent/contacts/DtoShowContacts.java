/*
 * Pairs a collection of contact records with menu options for output, and create fills both fields
 * in one call.
 */
package com.weltatix.dto.http.ent.contacts;

import app.contact.model.ContactRecord;
import app.grid.snapshot.MenuOptions;
import app.serialization.JsonEntity;

import java.util.Collection;

public class DtoShowContacts extends JsonEntity {

    public MenuOptions menuOptions;
    public Collection<ContactRecord> contacts;

    /**
     * Stores both arguments as given, with no copy and no null check, so later changes to the
     * collection show through here.
     */
    public static DtoShowContacts create(Collection<ContactRecord> contacts, MenuOptions menuOptions) {
        DtoShowContacts showContacts = new DtoShowContacts();
        showContacts.contacts = contacts;
        showContacts.menuOptions = menuOptions;
        return showContacts;
    }
}
