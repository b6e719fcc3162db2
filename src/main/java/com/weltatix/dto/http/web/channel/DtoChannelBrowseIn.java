package com.weltatix.dto.http.web.channel;

import app.serialization.JsonEntity;
import app.token.Token;

/**
 * Request to browse one channel by id and evraLioName.
 */
public class DtoChannelBrowseIn extends JsonEntity {
    public String evraLioName;
    public Token channelId;
}
