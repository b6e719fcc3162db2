package app.oauth.error;

import c.d.c.s;

import app.serialization.GsonAdapters;
import app.serialization.JsonArray;

public class OAuthErrorBody
{
    public String description;

    /**
     * Accepts a JSON object or an array whose first element is the error, and never throws; for
     * null, empty or bad input it returns an empty body with a null description.
     */
    public static OAuthErrorBody parse(String responseText)
    {
        try
        {
            // Try to parse Array
            if(responseText.startsWith("["))
            {
                return new JsonArray(responseText).get(0).fromJson(OAuthErrorBody.class);
            }

            s json = GsonAdapters.fromJson(responseText).i();
            return GsonAdapters.gson.a(json, OAuthErrorBody.class);
        }
        catch(Exception ex)
        {
            // If it fails fall back
        }

        return new OAuthErrorBody();
    }
}
