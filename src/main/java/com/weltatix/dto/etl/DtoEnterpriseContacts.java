/*
 * Holds a final reference to a set of contact records so they can be serialized as JSON.
 */
package com.weltatix.dto.etl;

import app.contact.model.ContactRecord;
import app.serialization.JsonEntity;

import java.util.Set;

public class DtoEnterpriseContacts extends JsonEntity
{
   public final Set<ContactRecord> contacts;


   public DtoEnterpriseContacts( Set<ContactRecord> contacts )
   {
      this.contacts = contacts;
   }
}
