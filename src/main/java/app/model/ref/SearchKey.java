/*
 * Represents a key made of two text fields plus a property list, read from and written back to a
 * comma-separated string. The string constructor splits on the first two commas and passes the
 * rest to KeyValueList.load; toKeyString rebuilds the same layout. The validity checks hand the
 * first field to ProtocolConstants, and isSearchable also reads the enterpriseId and searchable
 * properties. equals compares fields and property values by key, ignoring property order.
 */
package app.model.ref;

import app.token.Token;
import app.util.KeyValue;
import app.util.KeyValueList;
import app.util.Utils;
import contact.ProtocolConstants;
import java.util.Arrays;

public class SearchKey {
   /**
    * Always two non-null entries after construction, the first and second parts of the key.
    */
   public final String[] fields;
   public KeyValueList properties;


   public SearchKey() {
      this.fields = new String[2];
      String[] parts = this.fields;
      parts[0] = "";
      parts[1] = "";
      this.properties = new KeyValueList();
   }

   public SearchKey(SearchKey other) {
      this.fields = new String[2];
      String[] parts = this.fields;
      String[] otherParts = other.fields;
      parts[0] = otherParts[0];
      parts[1] = otherParts[1];
      this.properties = new KeyValueList();
      // Copying goes through text and load, so the two keys use separate KeyValueList instances.
      this.properties.load(other.properties.toText());
   }

   // Parses "first,second,properties"; a literal "null" in the first two parts reads as empty.
   public SearchKey(String key) {
      this.properties = new KeyValueList();
      this.fields = new String[2];
      String empty = "";
      if(key != null) {
         // Char 44 is ','. Example: "a, b ,rest" gives first "a", second " b " and rest "rest",
         // trimmed later to "a" and "b". With no comma at all, all three parts stay empty and the
         // whole text is dropped.
         int firstComma = key.indexOf(44);
         int end;
         if(firstComma == -1) {
            end = -1;
         } else {
            end = key.indexOf(44, firstComma + 1);
         }

         if(end == -1) {
            end = key.length();
         }

         String first;
         if(firstComma == -1) {
            first = "";
         } else {
            first = key.substring(0, firstComma);
         }

         String second;
         if(firstComma == -1) {
            second = "";
         } else {
            second = key.substring(firstComma + 1, end);
         }

         // With only one comma, end equals the length and no property text is read; otherwise
         // everything after the second comma, commas included, is property text.
         String rest = end == key.length() ? "" : key.substring(end + 1, key.length());
         // The "null" test runs before trimming, so " null" is kept and becomes "null".
         String[] parts = new String[]{Utils.equalsSafe((Object)first, (Object)"null") ? "" : first, !Utils.equalsSafe((Object)second, (Object)"null") ? second : empty, rest};
         this.fields[0] = parts[0].trim();
         this.fields[1] = parts[1].trim();
         this.properties.load(parts[2].trim());
      } else {
         String[] parts = this.fields;
         parts[0] = "";
         parts[1] = "";
      }
   }

   /**
    * Returns null when the enterpriseId property is absent or Token.parseTokenOrNull rejects it.
    */
   public Token getEnterpriseId() {
      String value = this.properties.getValue("enterpriseId");
      return Token.parseTokenOrNull(value);
   }

   public boolean isSearchable() {
      if(this.getEnterpriseId() != null && this.isWellFormed()) {
         String value = this.properties.getValue("searchable");
         // searchable takes priority over isSearchable, and with neither set the key counts as
         // searchable. Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1"
         // read as false.
         if(value == null) {
            value = this.properties.getValue("isSearchable");
            if(value == null) {
               return true;
            }
         }

         return Boolean.valueOf(value).booleanValue();
      }

      return false;
   }

   public boolean isValid() {
      return ProtocolConstants.isLegacyId(this.fields[0]);
   }

   public boolean isWellFormed() {
      return ProtocolConstants.isSystemId(this.fields[0]);
   }

   public String toKeyString() {
      // Empty fields are written as empty text, e.g. ",," followed by the properties, which the
      // string constructor reads back as two empty fields.
      return this.fields[0] + "," + this.fields[1] + "," + this.properties.toText();
   }

   // Uses only the fields and the property count, so keys that equals() treats as equal always
   // hash alike.
   public int hashCode() {
      return 31 * Arrays.hashCode(this.fields) + this.properties.size();
   }

   public boolean equals(Object other) {
      if(other != null && other instanceof SearchKey) {
         SearchKey key = (SearchKey)other;
         int count = this.fields.length;
         if(count == key.fields.length) {
            for(int index = 0; index < count; ++index) {
               if(!Utils.equalsSafe((Object)this.fields[index], (Object)key.fields[index])) {
                  return false;
               }
            }

            if(this.properties.size() != key.properties.size()) {
               return false;
            }

            // Each property here is looked up by key in the other list; equal sizes plus these
            // matches make property order irrelevant.
            for(int index = 0; index < this.properties.size(); ++index) {
               KeyValue entry = this.properties.getEntry(index);
               String value = key.properties.getValue(entry.key);
               if(!Utils.equalsSafe((Object)entry.getValue(), (Object)value)) {
                  return false;
               }
            }

            return true;
         }
      }

      return false;
   }
}
