/*
 * Outbound result of OTP verification, filled by a single static factory with a single id, a
 * device id and a name.
 */
package com.weltatix.dto.http.auth;

import contact.ContactId;
import app.serialization.JsonEntity;
import app.token.Token;

public class DtoOutVerifyOTP extends JsonEntity {


    public Token singleId;
    public ContactId  deviceId;
    public String name;

    /**
     * Every argument is stored as given, nulls included.
     */
    public static DtoOutVerifyOTP create(Token singleId, ContactId deviceId, String name){

        DtoOutVerifyOTP instance = new DtoOutVerifyOTP();
        instance.singleId = singleId;
        instance.deviceId = deviceId;
        instance.name     = name;
        return instance;
    }

}
