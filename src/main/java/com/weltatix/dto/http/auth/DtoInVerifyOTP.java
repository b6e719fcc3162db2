/*
 * Gson-bound OTP verification request: the code plus a phone number split into country code and
 * national number.
 */
package com.weltatix.dto.http.auth;

import app.serialization.JsonEntity;
import app.serialization.GsonAdapters;
import app.serialization.JsonObject;

public class DtoInVerifyOTP extends JsonEntity {

    public String code;
    /**
     * Boxed types, so a missing key gives null rather than 0.
     */
    public Integer   countryCode;
    public Long nationalNumber;


    public static DtoInVerifyOTP create(JsonObject json){

        return GsonAdapters.gson.fromJson(json.json, DtoInVerifyOTP.class);
    }
}
