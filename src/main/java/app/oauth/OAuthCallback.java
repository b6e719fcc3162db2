package app.oauth;

import com.weltatix.dto.http.auth.DtoOAuthTokenMap;

/**
 * The task an OAuth login runs for: it is handed the tokens the login obtained. The threads here
 * cast it to WebTask for the rest.
 */
public interface OAuthCallback {

    void addOAuthToken(DtoOAuthTokenMap tokenSet);
}
