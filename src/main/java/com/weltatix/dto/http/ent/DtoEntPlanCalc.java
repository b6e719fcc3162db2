/*
 * Immutable pair joining a DtoEntPlan with an EnterprisePlan so both serialize as one JSON entity.
 */
package com.weltatix.dto.http.ent;

import app.serialization.JsonEntity;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntPlan;
import com.weltatix.model.enterprise.EnterprisePlan;

public class DtoEntPlanCalc extends JsonEntity {

    public final DtoEntPlan         details;
    public final EnterprisePlan     plan;

    /**
     * References are stored as given, and nulls are accepted.
     */
    public DtoEntPlanCalc(DtoEntPlan details, EnterprisePlan plan) {
        this.details = details;
        this.plan    = plan;
    }
}
