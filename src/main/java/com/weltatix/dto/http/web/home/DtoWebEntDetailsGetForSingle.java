/*
 * Output entity that holds the enterprise/contact pairs for a single caller; create stores the
 * given list reference without copying it.
 */
package com.weltatix.dto.http.web.home;

import app.serialization.JsonEntity;

import java.util.List;

public class DtoWebEntDetailsGetForSingle extends JsonEntity {
    public List<DtoEntContactPair> entContactPairs;

    public static DtoWebEntDetailsGetForSingle create(List<DtoEntContactPair> entContactPairs) {
        DtoWebEntDetailsGetForSingle obDto = new DtoWebEntDetailsGetForSingle();
        obDto.entContactPairs = entContactPairs;
        return obDto;
    }
}
