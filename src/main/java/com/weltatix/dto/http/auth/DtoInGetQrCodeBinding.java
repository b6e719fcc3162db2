/*
 * Gson-bound request body for a QR-code binding, carrying the scanned code and a device
 * description.
 */
package com.weltatix.dto.http.auth;

import app.serialization.JsonEntity;
import app.serialization.GsonAdapters;
import app.serialization.JsonObject;

public class DtoInGetQrCodeBinding extends JsonEntity {

    public String deviceAbout;
    public String qrCode;
    
    public static DtoInGetQrCodeBinding create(JsonObject json){
        
        // Keys absent from the JSON leave the matching field null.
        return GsonAdapters.gson.fromJson(json.json, DtoInGetQrCodeBinding.class);
    }
}
