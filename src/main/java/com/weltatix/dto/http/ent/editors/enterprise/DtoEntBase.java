/*
 * Common supertype for the enterprise section DTOs; it adds nothing to JsonEntity.
 */
package com.weltatix.dto.http.ent.editors.enterprise;

import app.serialization.JsonEntity;

public class DtoEntBase extends JsonEntity {
}
