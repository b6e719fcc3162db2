/*
 * Builds a subscribe-online request from an encoded body, preferring the binary form when both
 * forms are present. The binary bytes hold only the chat token; otherwise the text is parsed as
 * JSON into the same field. A body with neither throws NullPointerException.
 */
package com.weltatix.dto.msg;

import app.ui.util.ActivityLauncher;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.binary.ByteReader;
import app.token.Token;

public class DtoMsgSubscibeOnline extends JsonEntity
{
    public Token chatId;

    public static DtoMsgSubscibeOnline create(EncodedBody body)
    {
        DtoMsgSubscibeOnline res;
        if(body.bytes != null) {
            res = new DtoMsgSubscibeOnline();
            res.chatId = Token.parseToken(ActivityLauncher.readBuffer(body.bytes));
            return res;
        }
        if(body.text == null)
            throw new NullPointerException();
        res = GsonAdapters.gson.fromJson(GsonAdapters.fromJson(body.text).getAsJsonObject(), DtoMsgSubscibeOnline.class);
        return res;
    }
}
