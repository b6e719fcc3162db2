/*
 * Declares the webFilter variant of WebTextField. Its display text joins the "title" of each
 * object in a stored JSON array, and getFirstValue returns the first configuration string.
 */
package app.form.field;

import app.serialization.JsonArray;
import app.serialization.JsonObject;
import java.util.Iterator;

public class WebFilterField extends WebTextField
{
  public WebFilterField(KeyedValue context, String[] args)
  {
    super(context, args, "webFilter");
  }

  public String getFirstValue()
  {
    return values[0];
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    return new WebFilterField(context, values);
  }

  public WebFilterField(KeyedValue fieldkind, Iterator<String> iter)
  {
    super(fieldkind, iter, "webFilter");
  }

  @Override
  public String asText(FieldValue fieldValue)
  {
    StringValue sv = (StringValue) fieldValue;
    String text = sv.value;

    StringBuilder sb = new StringBuilder();
    try
    {
      JsonArray ja = new JsonArray(text);
      int L = ja.length();
      for (int j = 0; j < L; j++)
      {
        JsonObject jo = ja.getObject(j);
        // Titles are separated by ", ", so two objects titled "A" and "B" display as "A, B". If
        // parsing or any lookup fails, the stored text is returned whole.
        if (j != 0)
          sb.append(", ");
        String title = jo.get("title").getAsString();
        sb.append(title);
      }
      text = sb.toString();
    }
    catch (Exception e)
    {
      // not a JSON list: show the raw text
    }
    return text;
  }

}
