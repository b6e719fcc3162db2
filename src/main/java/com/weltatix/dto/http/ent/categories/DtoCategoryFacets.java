/*
 * Per-enterprise list of category facets, filled by one static factory.
 */
package com.weltatix.dto.http.ent.categories;

import app.serialization.JsonEntity;
import app.token.Token;

import java.util.List;

public class DtoCategoryFacets extends JsonEntity {

    public Token enterpriseId;
    public List<DtoCategoryFacet> categoryList;

    /**
     * The list is stored by reference, so later changes to the caller's list show in this object.
     */
    public static DtoCategoryFacets create(Token activeEnterpriseId, List<DtoCategoryFacet> categoryList) {

        DtoCategoryFacets instance = new DtoCategoryFacets();
        instance.enterpriseId = activeEnterpriseId;
        instance.categoryList = categoryList;
        return instance;

    }

}
