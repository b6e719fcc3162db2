package com.weltatix.dto.http.auth;

import app.serialization.JsonEntity;

/**
 * Data structure that contains the collection of oauth tokens obtained from a successful SalesForce.com authorization request.
 */
public class DtoOAuthTokenSalesForce extends JsonEntity {

    public String access_token;
    public String instance_url;
    public String id;
    public String token_type;
    public String issued_at;
    public String signature;


}
