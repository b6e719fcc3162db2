/*
 * Copies six optional string entries out of one JSON object, each under the same key as its field;
 * a null object or a missing key leaves that field null.
 */
package app.form.logic;

import app.serialization.JsonObject;

public class ClientInfo
{
    public String
    name, apiName, clientName, url, className, script;

    public ClientInfo(JsonObject branch)
    {
        if (branch != null)
        {
            name = branch.optString("name", (String) null);
            apiName = branch.optString("apiName", (String) null);
            clientName = branch.optString("clientName", (String) null);
            url = branch.optString("url", (String) null);
            className = branch.optString("className", (String) null);
            script = branch.optString("script", (String) null); }}}
