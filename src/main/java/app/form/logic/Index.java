/*
 * Inverts a JSON object that maps keys to string arrays, so that entries maps each string to the
 * sorted set of keys whose arrays contain it. For example, {"a":["x"],"b":["x","y"]} gives x→{a,b}
 * and y→{b}.
 */
package app.form.logic;

import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.util.SortedStringSet;
import com.weltatix.gson.GsonException;
import app.ui.util.ActivityLauncher;
import app.model.FormContext;

import java.util.HashMap;
import java.util.Map;

import static app.util.TextUtils2.isNullOrEmpty;

public class Index
{
    public JsonObject data = null;
    public Map<String, SortedStringSet> entries = new HashMap<>();
    public Index(String value)
    {
        // A null or empty value leaves data null and entries empty.
        if (isNullOrEmpty(value)) return;

        // A parse error is logged, and entries keeps whatever was added before the failure.
        try
        {
            data = new JsonObject(value);
            for (String key : data.keys())
            {
                JsonArray list = data.getJsonArray(key);
                for (int ix = 0; ix < list.length(); ix++)
                {
                    String k = list.getString(ix);

                    SortedStringSet set = entries.get(k);
                    if (set == null)
                    {
                        set = new SortedStringSet();
                        entries.put(k, set); }

                    set.add(key); }}}

        catch (GsonException x) { ((FormContext) ActivityLauncher.jsonLogger).logError(x, "value = " + value, new Object[0]); }}
}
