/*
 * Decodes a contact unsubscribe request. When bytes are set they hold just the contact token;
 * otherwise the text is parsed as JSON. If both bytes and text are null, NullPointerException is
 * thrown before any parsing.
 */
package com.weltatix.dto.msg;

import app.ui.util.ActivityLauncher;
import app.message.EncodedBody;
import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.binary.ByteReader;
import app.token.Token;

public class DtoMsgUnsubscribeContact extends JsonEntity
{
    public Token contactId;

    public static DtoMsgUnsubscribeContact create(EncodedBody body)
    {
        DtoMsgUnsubscribeContact res;
        if(body.bytes != null) {
            res = new DtoMsgUnsubscribeContact();
            ByteReader buff = ActivityLauncher.readBuffer(body.bytes);
            // Only the token is read; any bytes after it are left unread.
            res.contactId = Token.parseToken(buff);
            return res;
        }
        if(body.text == null)
            throw new NullPointerException();
        res = GsonAdapters.gson.fromJson(GsonAdapters.fromJson(body.text).getAsJsonObject(), DtoMsgUnsubscribeContact.class);
        return res;
    }
}
