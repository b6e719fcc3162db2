/*
 * Web request input that adds plugin, enterprise and API tokens to the base fields.
 */
package com.weltatix.dto.http.web;

import app.token.Token;

public class DtoEntIn extends DtoWebIn {
    public String pluginToken;
    public Token enterpriseId;
    public String apiToken;
}
