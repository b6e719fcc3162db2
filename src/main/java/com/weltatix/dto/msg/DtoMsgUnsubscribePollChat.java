/*
 * Decodes a request to stop a poll chat subscription. The poll token comes from the binary bytes
 * when they are present; otherwise the text is parsed as JSON. With both bytes and text null,
 * NullPointerException is thrown.
 */
package com.weltatix.dto.msg;

import app.ui.util.ActivityLauncher;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.binary.ByteReader;
import app.token.Token;

public class DtoMsgUnsubscribePollChat extends JsonEntity
{
    public Token pollId;

    public static DtoMsgUnsubscribePollChat create(EncodedBody body)
    {
        DtoMsgUnsubscribePollChat res;
        if(body.bytes != null) {
            res = new DtoMsgUnsubscribePollChat();
            // The whole binary body is the poll token.
            res.pollId = Token.parseToken(ActivityLauncher.readBuffer(body.bytes));
            return res;
        }
        if(body.text == null)
            throw new NullPointerException();
        res = GsonAdapters.gson.fromJson(GsonAdapters.fromJson(body.text).getAsJsonObject(), DtoMsgUnsubscribePollChat.class);
        return res;
    }
}
