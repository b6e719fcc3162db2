/*
 * Merchant profile holding an enterprise token, a version number and an optional contact record,
 * built from JSON text.
 */
package app.merchant;

import app.contact.model.ContactRecord;
import app.serialization.JsonObject;
import app.token.Token;

public class StoreProfile {
  public final Token enterpriseId;
  public final long version;
  public final ContactRecord contact;

  public StoreProfile(Token enterpriseId, long version, ContactRecord contact) {
    this.enterpriseId = enterpriseId;
    this.version = version;
    this.contact = contact;
  }

  /**
   * Null input gives null. Any exception while reading the text or its fields also gives null, so
   * a malformed profile and a missing one look the same to callers.
   */
  public static StoreProfile parse(String json) {
    if (json == null) {
      return null;
    }
    try {
      JsonObject jsonObject = new JsonObject(json);
      JsonObject contact = jsonObject.getObject("contact");
      // contact is null when getObject gives null for the "contact" key.
      ContactRecord contactRecord = contact == null ?  null : new ContactRecord(contact);
      return new StoreProfile(
        Token.parseTokenOrNull(jsonObject.get("enterpriseId").getAsString()),
        jsonObject.get("version").getAsLong(),
        contactRecord);
    } catch (Exception e) {
      return null;
    }

  }
}
