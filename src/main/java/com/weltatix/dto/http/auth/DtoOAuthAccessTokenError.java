package com.weltatix.dto.http.auth;

import app.serialization.JsonEntity;
import app.token.Token;
import app.util.TextUtils2;

import com.weltatix.dto.entity.DtoSignal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Data structure that describes an error when requesting an OAuth access token from a host service
 * (such as SalesForce).
 *
 * It carries the OAuth configuration of the host service and the labels of the authorization challenges
 * that the user has to answer so that an access token can be requested.
 */
public class DtoOAuthAccessTokenError extends JsonEntity
{
    public static final String STR_Username     = "User name";
    public static final String STR_Password     = "Password";
    public static final String STR_SecurityToken= "Security token";

    public final Token          enterpriseId;
    public final String         oauthServiceName;
    public final String         oauthServerUrl;
    public final String         oauthContentType;
    public final String         oauthClientId;
    public final String         oauthClientSecret;
    public final List<String>   oauthChallengeLabels;
    public final String         error;
    public final String         hint;


    /**
     * Instantiates a new OAuth access token error.
     *
     * @param enterpriseId              the enterprise id
     * @param oauthServiceName          the oauth service name. User readable service name
     * @param oauthServerUrl            the oauth server url.
     * @param oauthContentType          the oauth content type.
     * @param oauthClientId             the oauth client id. A registered id for the client-side application
     * @param oauthClientSecret         the oauth client secret. A secret key corresponding to the client id
     * @param oauthChallengeLabels      the oauth challenge labels. Labels that correspond to the
     *                                  authorization challenges that need to be solved.
     *                                  Use constants STR_Username, STR_Password and STR_SecurityToken.
     * @param error                     the error.
     * @param hint                      the hint statement that can be displayed in the UI to help users
     *                                  submit the correct authorization information
     */
    public DtoOAuthAccessTokenError(Token enterpriseId,
                                    String oauthServiceName,
                                    String oauthServerUrl,
                                    String oauthContentType,
                                    String oauthClientId,
                                    String oauthClientSecret,
                                    List<String> oauthChallengeLabels,
                                    String error, String hint)
    {
        this.enterpriseId           = enterpriseId;
        this.oauthServiceName       = oauthServiceName;
        this.oauthServerUrl         = oauthServerUrl;
        this.oauthContentType       = oauthContentType;
        this.oauthClientId          = oauthClientId;
        this.oauthClientSecret      = oauthClientSecret;
        this.oauthChallengeLabels   = oauthChallengeLabels;
        this.error                  = error;
        this.hint                   = hint;
    }


    /**
     * Creates a DtoOAuthAccessTokenError with SalesForce.com oauth configuration.
     *
     * SalesForce uses a username, password and a security token to authorize OAuth requests.
     *
     * @param enterpriseId          The enterprise id
     * @param oauthClientId         The oauth client id for the specific application
     * @param oauthClientSecret     The oauth client secret  for the specific client
     * @param error                 The error
     * @return The instantiated OAuthAccessTokenError object
     */
    public static DtoOAuthAccessTokenError createAccessTokenErrorSalesForce(
            Token enterpriseId, String oauthClientId, String oauthClientSecret, String error)
    {
        // Only the SalesForce login host is used here, so sandbox orgs are not covered by this
        // factory.
        final String authUrlSalesForceAPI = "https://login.salesforce.com/services/oauth2/token";
        final String hint = DtoOAuthTokenMap.OAUTH_SRVC_HINT_SalesForce;

        // The label order sets the order in which the challenges are presented and must match the
        // keys read back in createSalesForcePostContent.
        List<String> labels = new LinkedList<>();
        labels.add(STR_Username);
        labels.add(STR_Password);
        labels.add(STR_SecurityToken);

        return new DtoOAuthAccessTokenError(enterpriseId, DtoOAuthTokenMap.OAUTH_SRVC_NAME_SalesForce,
                authUrlSalesForceAPI,
                "application/x-www-form-urlencoded",
                oauthClientId, oauthClientSecret, labels, error, hint);
    }


    /**
     *
     * @param oauthChallengeAuthorizations  A collection of strings with the challenge labels as keys and the user
     *                                      entered text as values.
     * @return The HTTP Body content as it is expected by the remote host, or null when no authorizations are given
     */
    public String createSalesForcePostContent(Map<String, String> oauthChallengeAuthorizations) throws DtoSignal
    {
        // A null map means the user supplied no authorizations, so there is no body to send rather
        // than an error.
        if(oauthChallengeAuthorizations == null)
            return null;

        //** Extract and validate parameters
        String username         = getFormEncodedValue(oauthChallengeAuthorizations, STR_Username);
        // Values come back trimmed and URL encoded, or null when missing or blank, so the
        // emptiness checks below also reject whitespace-only input.
        String password         = getFormEncodedValue(oauthChallengeAuthorizations, STR_Password);
        String securityToken    = getFormEncodedValue(oauthChallengeAuthorizations, STR_SecurityToken);

        // Checked in the order username, password, security token, so the first missing one is the
        // one reported.
        if(TextUtils2.isNullOrEmpty(username))
            DtoSignal.throwInvalidValue(STR_Username);

        if(TextUtils2.isNullOrEmpty(password))
            DtoSignal.throwInvalidValue(STR_Password);

        if(TextUtils2.isNullOrEmpty(securityToken))
            DtoSignal.throwInvalidValue(STR_SecurityToken);

        // Password grant type; the security token is appended to the password
        String postData = "grant_type=password" + "&" +
                "client_id=" + oauthClientId + "&" +
                "client_secret=" + oauthClientSecret + "&" +
                "username=" + username + "&" +
                "password=" + password + securityToken;


        // Example: username "a b", password "pw", token "T1" give "username=a+b&password=pwT1".
        return postData;
    }

    /**
     * Trims the value of the given label and url encodes it.
     *
     * @param formFields The collection of application parameters with the user entered text as values
     * @param paramLabel The label key of the parameter in the formParams collection
     * @return The encoded parameter value, or null when it is missing or blank
     *
     */
    public String getFormEncodedValue(final Map<String, String> formFields, final String paramLabel){

        // A missing label yields null here and is treated like a blank value.
        String val = formFields.get(paramLabel);

        if (val != null) {
            val = val.trim();
            if (val.length()>0) {
                try {
                    // Spaces become "+" and reserved characters become percent escapes, so the
                    // values can be joined into a form body.
                    val = URLEncoder.encode(val, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported
                }
                // Returns the encoded value; an empty value after trimming never reaches this
                // point.
                return val;
            }
            else
                return null;
        }
        else
            return null;
    }

}
