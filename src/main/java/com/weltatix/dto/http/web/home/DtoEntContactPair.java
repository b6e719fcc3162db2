/*
 * Immutable pairing of an enterprise facet with the caller's contact record inside that
 * enterprise.
 */
package com.weltatix.dto.http.web.home;

import app.serialization.JsonEntity;
import app.contact.model.ContactRecord;

import com.weltatix.dto.http.ent.editors.DtoEnterpriseFacet;

public class DtoEntContactPair extends JsonEntity {

    public final DtoEnterpriseFacet dtoEnterpriseFacet;
    public final ContactRecord callerInEnt;

    /**
     * Stores both references as given, without copying them or checking them for null.
     */
    public DtoEntContactPair(DtoEnterpriseFacet dtoEnterpriseFacet, ContactRecord callerInEnt) {
        this.dtoEnterpriseFacet = dtoEnterpriseFacet;
        this.callerInEnt = callerInEnt;
    }
}
