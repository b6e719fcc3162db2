/*
 * Holds a string-to-string table parsed from line-based text, plus static helpers that map keys
 * through the table from ActivityLauncher.jsonLogger.getCurrentProfile(). Lookups fall back to the
 * key itself when there is no current table or no usable value.
 */
package app.model.ref;

import app.ui.util.ActivityLauncher;
import app.util.LineReader;
import app.util.TextUtils2;

import java.util.LinkedHashMap;
import java.util.Map;

public class OverrideMap {
   public Map<String, String> values;

   // Reads alternating key and value lines.
   public OverrideMap(String text) {
      // LinkedHashMap keeps keys in first-seen order; a repeated key keeps its first position but
      // takes the later value.
      this.values = new LinkedHashMap();
      LineReader reader = new LineReader(text);

      while(reader.hasNext()) {
         String key = TextUtils2.unescape(reader.next());
         String value;
         if(reader.hasNext()) {
            value = TextUtils2.unescape(reader.next());
         } else {
            // An odd line count leaves the last key with an empty value, which lookup treats as
            // absent.
            value = "";
         }

         Map map = this.values;
         map.put(key, value);
      }

   }

   public static String lookup(String key) {
      OverrideMap overrides = ActivityLauncher.jsonLogger.getCurrentProfile();
      String result;
      if(overrides == null) {
         result = key;
      } else {
         String value = overrides.values.get(key);
         if(TextUtils2.isNullOrEmpty(value)) {
            result = key;
         } else {
            result = value;
         }
      }

      return result;
   }

   public static String[] lookupAll(String[] keys) {
      OverrideMap overrides = ActivityLauncher.jsonLogger.getCurrentProfile();
      String[] result;
      if(overrides == null) {
         // With no current table the caller's own array is returned, not a copy.
         result = keys;
      } else {
         int count = keys.length;
         result = new String[count];

         for(int index = 0; index < count; ++index) {
            String value = overrides.values.get(keys[index]);
            if(TextUtils2.isNullOrEmpty(value)) {
               value = keys[index];
            }

            result[index] = value;
         }
      }

      return result;
   }
}
