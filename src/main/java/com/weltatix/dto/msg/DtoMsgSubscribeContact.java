/*
 * Decodes a contact subscription request from either binary bytes or JSON text, checking the bytes
 * first. A body with neither throws NullPointerException.
 */
package com.weltatix.dto.msg;

import app.ui.util.ActivityLauncher;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.binary.ByteReader;
import app.token.Token;
import app.util.DateUtils2;

public class DtoMsgSubscribeContact extends JsonEntity
{
    public Token contactId;

    public long updateTime;
    public String updateTimeStr;

    public static DtoMsgSubscribeContact create(EncodedBody body)
    {
        DtoMsgSubscribeContact res;
        if(body.bytes != null) {
            res = new DtoMsgSubscribeContact();
            ByteReader buff = ActivityLauncher.readBuffer(body.bytes);
            res.contactId = Token.parseToken(buff);
            // Binary layout is the contact token followed by one long update time, read in that
            // order.
            res.updateTime = buff.readLong();

            // The readable string is derived only on the binary path; the JSON path gets
            // updateTimeStr only if the text carries it.
            res.updateTimeStr = DateUtils2.formatDateTime(res.updateTime);
            return res;
        }
        if(body.text == null)
            throw new NullPointerException();
        res = GsonAdapters.gson.fromJson(GsonAdapters.fromJson(body.text).getAsJsonObject(), DtoMsgSubscribeContact.class);
        return res;
    }
}
