/*
 * Phone-code verification request decoded only from a binary stream, with no JSON factory.
 */
package com.weltatix.dto.http.auth;

import contact.DataInput;
import app.binary.ByteReader;
import app.serialization.JsonEntity;

public class DtoVerifyPhoneCode extends JsonEntity {


    public int countryCode;
    public long nationalNumber;
    public String code;

    /**
     * Reads int, long and string in that order; the input must be a ByteReader.
     */
    public static DtoVerifyPhoneCode create(DataInput di){
        DtoVerifyPhoneCode instance = new DtoVerifyPhoneCode();
        ByteReader reader = (ByteReader) di;
        instance.countryCode = reader.readInt();
        instance.nationalNumber = reader.readLong();
        instance.code = reader.readString();
        return instance;
    }
}
