/*
 * Describes a channel attachment for a deep link; create sets only the id and name, so image,
 * order fields and flags keep their defaults.
 */
package com.weltatix.dto.http.web.deeplink;

import app.serialization.JsonEntity;
import app.token.Token;

public class DtoChannelAttachment extends JsonEntity {
    public Token evraLioId;
    public String evraLioName;
    public String evraLioImage;

    public boolean forceOpenCatalog;
    /**
     * Explicit zero default, the same value an unset int would have.
     */
    public int maxSelection = 0;
    public Token orderEvraLioId;
    public String orderEvraLioName;
    public Token orderChannelId;

    public static DtoChannelAttachment create(Token evraLioId, String evraLioName) {
        DtoChannelAttachment e = new DtoChannelAttachment();
        e.evraLioId = evraLioId;
        e.evraLioName = evraLioName;
        return e;
    }
}
