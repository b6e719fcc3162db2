/*
 * Holds a single JSON object as the enterprise matrix payload; create just stores the reference it
 * is given.
 */
package com.weltatix.dto.http.ent.monitor;

import app.serialization.JsonEntity;
import app.serialization.JsonObject;

public class DtoEntMatrix extends JsonEntity {
    public JsonObject entMatrix;

    public static DtoEntMatrix create(JsonObject entMatrix) {
        DtoEntMatrix dto = new DtoEntMatrix();
        dto.entMatrix = entMatrix;
        return dto;
    }
}
