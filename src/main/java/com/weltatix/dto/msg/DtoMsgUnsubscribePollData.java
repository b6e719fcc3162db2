/*
 * Decodes a poll data unsubscribe request, reading the poll token from the bytes when set and
 * parsing the text as JSON otherwise. With both null, NullPointerException is thrown instead.
 */
package com.weltatix.dto.msg;

import app.ui.util.ActivityLauncher;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.binary.ByteReader;
import app.token.Token;

public class DtoMsgUnsubscribePollData extends JsonEntity
{
    public Token pollId;

    public static DtoMsgUnsubscribePollData create(EncodedBody body)
    {
        DtoMsgUnsubscribePollData res;
        if(body.bytes != null) {
            res = new DtoMsgUnsubscribePollData();
            // Only the token is read from the binary body.
            res.pollId = Token.parseToken(ActivityLauncher.readBuffer(body.bytes));
            return res;
        }
        if(body.text == null)
            throw new NullPointerException();
        res = GsonAdapters.gson.fromJson(GsonAdapters.fromJson(body.text).getAsJsonObject(), DtoMsgUnsubscribePollData.class);
        return res;
    }
}
