/*
 * Registration request built either from JSON through Gson or from a binary stream, yielding the
 * same phone number, mode, version and device description.
 */
package com.weltatix.dto.http.auth;

import contact.DataInput;
import app.binary.ByteReader;
import app.serialization.JsonEntity;
import app.serialization.GsonAdapters;
import app.serialization.JsonObject;

/*
    Information provided for registration.
 */
public class DtoRegister extends JsonEntity {

    public int  countryCode;
    public long nationalNumber;
    public byte regMode;
    public String version;
    public String deviceAbout;

    public static DtoRegister create(JsonObject json){

        return GsonAdapters.gson.fromJson(json.json, DtoRegister.class);
    }
    /**
     * The input must be a ByteReader or the cast throws ClassCastException; fields are consumed as
     * int, long, byte, string, string, so the writer must use that exact order.
     */
    public static DtoRegister create(DataInput di){
        DtoRegister dtoRegister = new DtoRegister();
        ByteReader reader = (ByteReader) di;
        dtoRegister.countryCode = reader.readInt();
        dtoRegister.nationalNumber = reader.readLong();
        dtoRegister.regMode = reader.readByte();
        dtoRegister.version = reader.readString();
        dtoRegister.deviceAbout = reader.readString();
        return dtoRegister;
    }
}
