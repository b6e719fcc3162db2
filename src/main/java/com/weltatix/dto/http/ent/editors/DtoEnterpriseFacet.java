/*
 * Wraps an enterprise snapshot with its record metadata: the enterprise, admin and creator token
 * ids, a facet string, a location, a sealed flag, and the update and creation times as longs. The
 * constructor sets each value once and stores it as given.
 */
package com.weltatix.dto.http.ent.editors;

import app.serialization.JsonEntity;
import app.token.Token;

public class DtoEnterpriseFacet extends JsonEntity {
    public final Token enterpriseId;
    public final Token adminId;
    public final String objFacet;
    public final String location;
    public final boolean sealed;
    public final long updateTime;
    public final Token createdBy;
    public final long creationTime;
    public final DtoEnterprise enterprise;

    /**
     * updateTime comes before creationTime and both are long, so swapping the two arguments still
     * compiles.
     */
    public DtoEnterpriseFacet(Token enterpriseId, Token adminId, String objFacet, String location,
                              boolean sealed, long updateTime, Token createdBy,
                              long creationTime, DtoEnterprise enterprise) {

        this.enterpriseId = enterpriseId;
        this.adminId = adminId;
        this.objFacet = objFacet;
        this.location = location;
        this.sealed = sealed;
        this.updateTime = updateTime;
        this.createdBy = createdBy;
        this.creationTime = creationTime;
        this.enterprise = enterprise;
    }
}
