/*
 * Decodes an online-status unsubscribe request for one chat. Binary bytes take priority and hold
 * only the chat token; otherwise the text is read as JSON. A body with neither throws
 * NullPointerException.
 */
package com.weltatix.dto.msg;

import app.ui.util.ActivityLauncher;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.binary.ByteReader;
import app.token.Token;

public class DtoMsgUnsubscribeOnline extends JsonEntity
{
    public Token chatId;

    public static DtoMsgUnsubscribeOnline create(EncodedBody body)
    {
        DtoMsgUnsubscribeOnline res;
        if(body.bytes != null) {
            res = new DtoMsgUnsubscribeOnline();
            // The reader is created and consumed inline because only one field is read.
            res.chatId = Token.parseToken(ActivityLauncher.readBuffer(body.bytes));
            return res;
        }
        if(body.text == null)
            throw new NullPointerException();
        res = GsonAdapters.gson.fromJson(GsonAdapters.fromJson(body.text).getAsJsonObject(), DtoMsgUnsubscribeOnline.class);
        return res;
    }
}
