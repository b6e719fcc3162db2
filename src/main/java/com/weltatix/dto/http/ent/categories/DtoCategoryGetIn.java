/*
 * Request naming an enterprise and a category by token.
 */
package com.weltatix.dto.http.ent.categories;

import app.serialization.JsonEntity;
import app.token.Token;

public class DtoCategoryGetIn extends JsonEntity {

    public Token enterpriseId;
    public Token categoryId;
}
