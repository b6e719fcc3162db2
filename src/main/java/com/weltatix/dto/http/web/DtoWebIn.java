/*
 * Base web request input: a caller token and device id, a JSON payload and an encrypt string.
 */
package com.weltatix.dto.http.web;

import contact.ContactId;
import app.serialization.JsonEntity;
import app.serialization.JsonObject;
import app.token.Token;

public class DtoWebIn extends JsonEntity {
    public Token callerId;
    public ContactId callerDeviceId;
    public JsonObject payload;
    public String encrypt;
}
