/*
 * Reads the description field from an OAuth error response. The response may be a JSON object or
 * an array whose first element is used. Any failure, including null text, yields an empty body
 * whose description is null.
 */
package app.oauth.error;

import com.google.gson.JsonObject;

import app.serialization.GsonAdapters;
import app.serialization.JsonArray;

public class OAuthErrorBody
{
    public String description;

    public static OAuthErrorBody parse(String responseText)
    {
        try
        {
            // Try to parse Array
            if(responseText.startsWith("["))
            {
                return GsonAdapters.gson.fromJson(new JsonArray(responseText).getObject(0).json, OAuthErrorBody.class);
            }

            JsonObject json = GsonAdapters.fromJson(responseText).getAsJsonObject();
            return GsonAdapters.gson.fromJson(json, OAuthErrorBody.class);
        }
        catch(Exception ex)
        {
            // If it fails fall back
        }

        return new OAuthErrorBody();
    }
}
