package com.weltatix.dto.http.auth;

import app.serialization.GsonAdapters;
import app.serialization.JsonEntity;
import app.serialization.JsonObject;

/**
 * Data structure that contains OAuth tokens collected from OAuth providers.

 * The structure is designed as an extensible container for tokens obtained from different providers.
 * Currently holds SalesForce related tokens
 *
 */
public class DtoOAuthTokenMap extends JsonEntity {

    public static final String OAUTH_SRVC_NAME_SalesForce = "SalesForce";
    public static final String OAUTH_SRVC_HINT_SalesForce = "To get your security token, login into SalesForce.com and go to your personal Settings > My Personal Information > Reset My Security Token";

    /**
     * Holds the authentication token collected from a SalesForce.com authorization session
     */
    public DtoOAuthTokenSalesForce authTokenSalesForce;



    public DtoOAuthTokenSalesForce getAuthTokenSalesForce() {
        return authTokenSalesForce;
    }
    public void setAuthTokenSalesForce(DtoOAuthTokenSalesForce authTokenSalesForce) {
        this.authTokenSalesForce = authTokenSalesForce;
    }




    /**
     * A null input gives an empty map with no SalesForce token instead of null, so callers need
     * not check for null.
     */
    public static DtoOAuthTokenMap create(JsonObject json) {
        if (json==null) {
            return new DtoOAuthTokenMap();
        }
        return GsonAdapters.gson.fromJson(json.json, DtoOAuthTokenMap.class);
    }

    /** Parses the JSON string and deserializes it with Gson. */
    public static DtoOAuthTokenMap create(String str){

        // Same null rule as the JsonObject overload: an empty map, never null.
        if(str == null)
            return new DtoOAuthTokenMap();

        // The string is parsed first and then the underlying tree from getAsJsonObject() is bound by Gson, so
        // the field names must match the JSON keys.
        com.google.gson.JsonElement jObj = GsonAdapters.fromJson(str);
        com.google.gson.JsonObject json = jObj.getAsJsonObject();
        return GsonAdapters.gson.fromJson(json, DtoOAuthTokenMap.class);

    }

}
