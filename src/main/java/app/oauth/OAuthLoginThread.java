/*
 * Handles a signal whose payload is an OAuth access-token error and gets the user logged in to
 * that service. Services other than SalesForce, including a missing service name, end in a toast
 * and a failed task. For SalesForce the work moves to the main thread. There, previously saved
 * challenge answers for the enterprise are replayed silently when the task is not yet active.
 * Otherwise a login dialog collects them. Either path builds a form body and hands it to a
 * TokenExchangeThread, which does the network call. The callback must also be a WebTask, because
 * it is cast to one throughout.
 */
package app.oauth;

import app.serialization.GsonAdapters;
import app.sync.task2.WebTask;
import app.ui.AndroidUtils;
import app.ui.dialog.InputDialog;
import app.contact.activity.ActionBarActivityBase;
import app.serialization.JsonObject;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.weltatix.dto.entity.DtoSignal;
import com.weltatix.dto.http.auth.DtoOAuthAccessTokenError;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles web call
 */
public class OAuthLoginThread extends Thread
{
    public OAuthCallback callback;
    public DtoSignal signal;

    public OAuthLoginThread(OAuthCallback callback, DtoSignal signal)
    {
        this.callback = callback;
        this.signal = signal;
    }

    @Override
    public void run()
    {
        // Kept so the nested Runnable and the dialog callback can reach this thread's callback.
        final OAuthLoginThread thread = this;

        final DtoOAuthAccessTokenError accessTokenError =
            GsonAdapters.gson.fromJson(signal.getPayload().json, DtoOAuthAccessTokenError.class);

        // Shared by the silent path and the dialog submit; LinkedHashMap keeps fields in the order
        // the keys or labels were added.
        final Map<String, String> formFields = new LinkedHashMap<>();

        // Comparing from the literal also rejects a null service name without throwing.
        if("SalesForce".equals(accessTokenError.oauthServiceName) == false)
        {
            AndroidUtils.showToast(R.string.str_authorization_not_supported, accessTokenError.oauthServiceName);
            ((WebTask) callback).stopWithFailure();
            return;
        }

        AndroidUtils.mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // When no owning activity is available, nothing is shown and no exchange starts.
                ActionBarActivityBase activity = ((WebTask) callback).ownerRef.get();
                if(activity == null)
                    return;

                // Present a login dialog for this oauthServiceName
                final JsonObject enterpriseArgs =
                    ActivityLauncher.getPrefStore().getAccessChallenges(accessTokenError.enterpriseId);
                JsonObject args = enterpriseArgs.getObject(accessTokenError.oauthServiceName);
                // Saved answers are replayed only once per task: after active is set, a later run
                // falls through to the dialog, which is prefilled with the same args.
                if(args != null && ((WebTask) callback).active == false)
                {
                    ((WebTask) callback).active = true;
                    try
                    {
                        for(String key : args.keys())
                            formFields.put(key, args.getString(key));

                        String postContent = accessTokenError.createSalesForcePostContent(formFields);
                        TokenExchangeThread exchanger = new TokenExchangeThread(thread.callback,
                            accessTokenError, enterpriseArgs, postContent);
                        exchanger.start();
                    }
                    catch(DtoSignal ex)
                    {
                        // Building the body failed, so the error is shown and the task is finished
                        // without contacting the server.
                        AndroidUtils.showSignalError(ex);
                        ((WebTask) callback).finish();
                    }
                    return;
                }

                // The dialog is titled with the service name and shows the server's hint and
                // error, one field per challenge label, prefilled from args when present.
                new InputDialog(activity, activity.getString(R.string.str_login_into,
                    accessTokenError.oauthServiceName), accessTokenError.hint,
                    accessTokenError.error,
                    accessTokenError.oauthChallengeLabels.toArray(new String[] {}), args,
                    new OAuthHandler.InputRequest.DialogCallback(new OAuthHandler.InputRequest(new OAuthHandler((WebTask) callback)))
                {
                    public boolean onSubmit(String[] labels, String[] values)
                    {
                        JsonObject valueObject = new JsonObject();
                        // Labels and values are index-aligned; each answer goes both into the
                        // object to be saved and into the form fields.
                        for(int i = 0; i < labels.length; i++)
                        {
                            String label = labels[i];
                            String value = values[i];
                            valueObject.putString(label, value);
                            formFields.put(label, value);
                        }

                        try
                        {
                            String postContent = accessTokenError.createSalesForcePostContent(formFields);
                            // Answers replace the saved ones only after the body was built, and
                            // they persist only if the exchange succeeds.
                            enterpriseArgs.put(accessTokenError.oauthServiceName, valueObject);
                            TokenExchangeThread exchanger =
                                new TokenExchangeThread(thread.callback, accessTokenError, enterpriseArgs,
                                    postContent);
                            exchanger.start();
                        }
                        catch(DtoSignal ex)
                        {
                            AndroidUtils.showSignalError(ex);
                            // False reports the failure back to the dialog; true reports that the
                            // exchange has started.
                            return false;
                        }

                        return true;
                    }
                }).show();
            }
        });
    }
}
