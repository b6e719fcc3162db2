/*
 * Decodes a poll chat subscription from its binary bytes or, when those are null, from its JSON
 * text. With neither, NullPointerException is thrown.
 */
package com.weltatix.dto.msg;

import app.ui.util.ActivityLauncher;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.binary.ByteReader;
import app.token.Token;

public class DtoMsgSubscribePollChat extends JsonEntity
{
    public Token pollId;

    public long currentOffset;

    public static DtoMsgSubscribePollChat create(EncodedBody body)
    {
        DtoMsgSubscribePollChat res;
        if(body.bytes != null) {
            res = new DtoMsgSubscribePollChat();
            ByteReader buff = ActivityLauncher.readBuffer(body.bytes);
            res.pollId = Token.parseToken(buff);
            // Binary layout is the poll token first, then one long offset; reading in another
            // order would assign the wrong bytes.
            res.currentOffset = buff.readLong();
            return res;
        }
        if(body.text == null)
            throw new NullPointerException();
        res = GsonAdapters.gson.fromJson(GsonAdapters.fromJson(body.text).getAsJsonObject(), DtoMsgSubscribePollChat.class);
        return res;
    }
}
