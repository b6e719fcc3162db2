/*
 * Decodes poll data subscription counters from either binary bytes or JSON text, trying the bytes
 * first and throwing NullPointerException when both are null.
 */
package com.weltatix.dto.msg;

import app.ui.util.ActivityLauncher;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.binary.ByteReader;
import app.token.Token;

public class DtoMsgSubscribePollData extends JsonEntity
{
    public Token pollId;

    public long subPollTouchCount;
    public long voteTouchCount;
    public long commentCount;

    public long pollLabelsUpdateTime;

    public static DtoMsgSubscribePollData create(EncodedBody body)
    {
        DtoMsgSubscribePollData res;
        if(body.bytes != null) {
            res = new DtoMsgSubscribePollData();
            ByteReader buff = ActivityLauncher.readBuffer(body.bytes);
            // Binary layout after the poll token is one skipped long, then the sub-poll touch,
            // vote touch and comment counts, in that order.
            res.pollId = Token.parseToken(buff);
            buff.readLong(); // value read and skipped
            res.subPollTouchCount = buff.readLong();
            res.voteTouchCount = buff.readLong();
            res.commentCount = buff.readLong();
            // The label time is optional at the end. A body that stops after the comment count
            // yields 0, while one with a fifth long after the token has it read here.
            res.pollLabelsUpdateTime = buff.hasRemaining() ? buff.readLong() : 0;
            return res;
        }
        if(body.text == null)
            throw new NullPointerException();
        res = GsonAdapters.gson.fromJson(GsonAdapters.fromJson(body.text).getAsJsonObject(), DtoMsgSubscribePollData.class);
        return res;
    }
}
