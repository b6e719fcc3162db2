package com.weltatix.dto.http.auth;

import contact.ContactId;
import app.serialization.JsonEntity;
import app.serialization.GsonAdapters;
import app.serialization.JsonObject;
import app.token.Token;

/**
 * <p>
 *     A data structure that contains QR code information together with the ids of the device,
 *     the single and the active enterprise it belongs to.
 * </p>
 */
public class DtoQrCode extends JsonEntity {

    public Token singleId;
    public Token activeEnterpriseId;
    public ContactId deviceId;
    public String encrypt;
    public String qrCode;



    /**
     * Only the QR code is set; the ids and encrypt stay null until the full overload is used.
     */
    public static DtoQrCode create(String qrCode){
        DtoQrCode instance = new DtoQrCode();
        instance.qrCode = qrCode;
        return instance;
    }


    /**
     * Fills every field, pairing the code with its device, single and active enterprise.
     */
    public static DtoQrCode create(String qrCode, Token singleId, ContactId deviceId, String encrypt, Token activeEnterpriseId){

        DtoQrCode instance = new DtoQrCode();
        instance.qrCode = qrCode;
        instance.singleId = singleId;
        instance.deviceId = deviceId;
        instance.encrypt = encrypt;
        instance.activeEnterpriseId = activeEnterpriseId;

        return instance;
    }


    /**
     * Deserializes a QR code payload, with fields matched by name.
     */
    public static DtoQrCode create(JsonObject json){

        return GsonAdapters.gson.fromJson(json.json, DtoQrCode.class);
    }


}
