/*
 * Deep-link output entity that bundles a title, a photo, an optional poll with its creator,
 * channel attachments, a status, sync and enterprise ids, and an enterprise facet.
 */
package com.weltatix.dto.http.web.deeplink;

import app.serialization.JsonEntity;
import app.token.Token;

import com.weltatix.dto.http.ent.editors.DtoEnterpriseFacet;
import com.weltatix.dto.junk.DtoPoll;

import java.util.List;

public class DtoDeepLinkOut extends JsonEntity {
    public String title;
    public String photo;
    public String pollCreator;
    public DtoPoll poll;
    public List<DtoChannelAttachment> attachments;
    public String status;
    public Token syncId;
    public Token enterpriseId;
    public DtoEnterpriseFacet enterpriseFacet;
}
