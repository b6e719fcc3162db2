/*
 * SMS phone-code request read from JSON through Gson or from a binary stream whose last field is
 * optional.
 */
package com.weltatix.dto.http.auth;

import contact.DataInput;
import app.binary.ByteReader;
import app.serialization.JsonEntity;
import app.serialization.GsonAdapters;
import app.serialization.JsonObject;

public class DtoSmsPhoneCode extends JsonEntity {

    public int  countryCode;
    public long nationalNumber;
    public byte osType;

    public static DtoSmsPhoneCode create(JsonObject json){

        return GsonAdapters.gson.fromJson(json.json, DtoSmsPhoneCode.class);
    }

    /**
     * Requires a ByteReader and reads int, then long, then a presence flag; the OS byte is
     * consumed only when the flag is true, so a false flag leaves nothing further read.
     */
    public static DtoSmsPhoneCode create(DataInput di){

        DtoSmsPhoneCode smsPhoneCode = new DtoSmsPhoneCode();
        ByteReader reader = (ByteReader) di;

        smsPhoneCode.countryCode    = reader.readInt();
        smsPhoneCode.nationalNumber = reader.readLong();
        // osType is optional; -1 when absent
        smsPhoneCode.osType         = reader.readBoolean() ? reader.readByte() : (byte)-1;

        return smsPhoneCode;

    }
}
