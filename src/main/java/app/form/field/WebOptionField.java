/*
 * Extends WebTextField with type "webOption". Its stored value is a JSON array of option objects,
 * each read for an "id" and a "title" member. extractIds collects the ids as tokens, formatTitles
 * renders the titles for asText, and toJsonArray builds such an array from ClusterItem payloads.
 */
package app.form.field;

import app.core.model.web.ClusterItem;
import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.token.Token;
import app.util.ArrayUtils;
import java.util.Iterator;

public class WebOptionField extends WebTextField {
   public WebOptionField(KeyedValue context, String[] values) {
      super(context, values, "webOption");
   }

   public WebOptionField(KeyedValue context, Iterator<String> iterator) {
      super(context, iterator, "webOption");
   }

   /**
    * Reads each option's "id" and appends whatever parseTokenOrNull returns. The first failure,
    * such as bad JSON or a missing "id", ends the loop, and the ids gathered so far are returned.
    */
   public static Token[] extractIds(FieldValue fv) {
      Token[] trackers = new Token[0];

      try {
         JsonArray optionsArray = new JsonArray(((StringValue)fv).value);

         for(int i = 0; i < optionsArray.size(); ++i) {
            JsonObject option = optionsArray.getObject(i);
            Token tracker = Token.parseTokenOrNull(option.get("id").getAsString());
            trackers = ArrayUtils.appendElement(trackers, tracker);
         }
      } catch (Exception e) {
	// return the ids parsed so far
      }
	return trackers;
   }


   /**
    * Returns null for a null or empty argument. Null items are skipped, and an item whose payload
    * is null is added as JSON null, so the output array can be shorter than the input.
    */
   public static String toJsonArray(ClusterItem... trackers) {
      if(trackers != null && trackers.length > 0) {

         com.google.gson.JsonArray list = new com.google.gson.JsonArray();
         ClusterItem[] items = trackers;
         int count = trackers.length;

         for(int i = 0; i < count; ++i) {
            ClusterItem tracker = items[i];
            if(tracker != null) {
               JsonObject payload = tracker.toPayload();
               list.add(payload == null ? com.google.gson.JsonNull.INSTANCE : payload.json);
            }
         }

         return list.toString();
      } else {
         return null;
      }
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      return new WebOptionField(newContext, this.values);
   }

   @Override
   public String asText(FieldValue fv) {
      return formatTitles(fv, false);
   }

   /**
    * Titles are joined with ", ", or with newlines when newline is set. Numbers are added only in
    * newline mode with more than one item, so titles A and B give "1. A\n2. B", while a single
    * item gives "A". A parse error returns the titles collected so far.
    */
   public static String formatTitles(FieldValue fv, boolean newline) {
      String value = ((StringValue)fv).value;
      StringBuilder buf = new StringBuilder();

      try {
         JsonArray array = new JsonArray(value);
         int count = array.size();

         for(int i = 0; i < count; ++i) {
            JsonObject item = array.getObject(i);
            if(i != 0) {
               buf.append(newline?Character.valueOf('\n'):", ");
            }

            if(newline && count > 1) {
               buf.append(i + 1);
               buf.append(". ");
            }

            String title = item.get("title").getAsString();
            buf.append(title);
         }
      } catch (Exception e) {
	// return the titles collected so far
      }
	return buf.toString();
   }
}
