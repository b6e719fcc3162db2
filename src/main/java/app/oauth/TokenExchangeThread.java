/*
 * Posts a prepared form body to the OAuth server, parses the reply as a SalesForce token, and
 * merges it into the enterprise's stored token map. It then saves that map together with the
 * challenge answers that produced it, and gives the map to the task. Every outcome ends with
 * finish() on the task.
 */
package app.oauth;

import app.serialization.GsonAdapters;
import app.http.HttpClient;
import app.oauth.error.OAuthErrorBody;
import app.serialization.JsonObject;
import app.sync.task2.WebTask;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.service.network.rpc.HttpException;
import com.weltatix.dto.http.auth.DtoOAuthAccessTokenError;
import com.weltatix.dto.http.auth.DtoOAuthTokenMap;
import com.weltatix.dto.http.auth.DtoOAuthTokenSalesForce;

public class TokenExchangeThread extends Thread
{
    public OAuthCallback callback;
    public final DtoOAuthAccessTokenError accessTokenError;
    public final String postBody;
    public final JsonObject tokenStore;

    public TokenExchangeThread(OAuthCallback callback, DtoOAuthAccessTokenError accessTokenError,
        JsonObject tokenStore, String postBody)
    {
        this.callback = callback;
        this.accessTokenError = accessTokenError;
        this.postBody = postBody;
        this.tokenStore = tokenStore;
    }

    @Override
    public void run()
    {
        DtoOAuthTokenMap tokenMap = null;
        try
        {
            // Parse response
            DtoOAuthTokenSalesForce token = GsonAdapters.gson.fromJson(HttpClient.postToUrl(accessTokenError.oauthServerUrl,
                accessTokenError.oauthContentType, postBody).json, DtoOAuthTokenSalesForce.class);
            // The new token is merged into the existing map, so tokens already stored for the
            // enterprise are kept.
            tokenMap = ActivityLauncher.getPrefStore().getAccessTokens(accessTokenError.enterpriseId);
            tokenMap.setAuthTokenSalesForce(token);
            ActivityLauncher.getPrefStore().setAccessTokens(accessTokenError.enterpriseId, tokenMap);
            // Challenge answers are saved only after the server accepts them, so rejected answers
            // are never replayed.
            ActivityLauncher.getPrefStore().setAccessChallenges(accessTokenError.enterpriseId, tokenStore);

            // Hand the token map to the task
            WebTask webTask = (WebTask) callback;
            webTask.addOAuthToken(tokenMap);
        }
        catch(HttpException ex)
        {
            // For example, a 401 shows the server's own description, while a 503 falls through to
            // the "not reachable" toast.
            if(ex.getStatusCode() >= 400 && ex.getStatusCode() < 500)
            {
                // When the body cannot be parsed, the description is null.
                AndroidUtils.showToastMessage(OAuthErrorBody.parse(ex.getBodyText()).description);
                // The finally block still runs, so the task is finished after this return too.
                return;
            }

            // 500 or any other status: the service is not reachable
            AndroidUtils.showToast(R.string.str_service_not_reachable_please_try_later);
        }
        catch(Exception ex)
        {
            AndroidUtils.showToast(R.string.str_oops_please_try_later);
        }
        finally
        {
            WebTask webTask = (WebTask) callback;
            webTask.finish();
        }
    }
}
