/*
 * Category facet record assembled by one static factory from tokens, display strings, a Product
 * and a facet path; DtoCategoryFacets groups lists of these per enterprise.
 */
package com.weltatix.dto.http.ent.categories;

import app.menu.Product;
import app.serialization.JsonEntity;
import app.token.Token;

public class DtoCategoryFacet extends JsonEntity {

    public Token categoryId;
    public Token adminId;
    public String name;
    public String status;
    public String photoId;
    public String objFacet;
    public String location;
    public Product category;
    public String facetPath;

    /**
     * Parameters follow field order except that location comes last, after facetPath, so callers
     * passing these two strings by position must not swap them.
     */
    public static DtoCategoryFacet create(
            Token categoryId,
            Token adminId,
            String name,
            String status,
            String photoId,
            String objFacet,
            Product category,
            String facetPath,
            String location){
        DtoCategoryFacet instance = new DtoCategoryFacet();

        instance.categoryId = categoryId;
        instance.adminId    = adminId;
        instance.name       = name;
        instance.status     = status;
        instance.photoId    = photoId;
        instance.objFacet   = objFacet;
        instance.category   = category;
        instance.facetPath  = facetPath;
        instance.location = location;
        return instance;
    }
}
