/*
 * Base for the web field types: the stored value is a plain string passed through unchanged, and
 * values holds configuration lines. toLines joins those lines, optionally placing a document id
 * first, and caches the result as a FieldDescriptor in parsed. sameValues and containsEqual
 * compare fields by their values arrays.
 */
package app.form.field;

import contact.ListSerializer;
import app.util.TextUtils2;
import app.util.Utils;
import java.util.Iterator;
import java.util.List;

public class WebTextField extends BaseField implements StringArrayProvider {
   public static final String[] EMPTY = new String[0];
   /**
    * Filled by the first successful toLines call and reused afterwards; nothing here clears it if
    * values changes.
    */
   public FieldDescriptor parsed;
   public String[] values;

   public WebTextField(KeyedValue context, String[] values) {
      super(context, "webText");
      this.values = values == null?EMPTY:values;
   }

   /**
    * Reads the count and then that many strings, taking the type from the subclass; a count of
    * zero or less gives EMPTY.
    */
   public WebTextField(KeyedValue context, Iterator<String> iterator, String type) {
      super(context, type);
      int count = Integer.parseInt(iterator.next());
      if(count > 0) {
         this.values = new String[count];

         for(int i = 0; i < count; ++i) {
            String value = iterator.next();
            this.values[i] = value;
         }
      } else {
         this.values = EMPTY;
      }
   }

   public WebTextField(KeyedValue context, String[] values, String type) {
      super(context, type);
      this.values = values == null?EMPTY:values;
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      return new WebTextField(newContext, this.values);
   }

   @Override
   public FieldValue fromString(String content) {
      return new StringValue(content);
   }

   @Override
   public Object asRaw(FieldValue fv) {
      return ((StringValue)fv).value;
   }

   @Override
   public String asText(FieldValue fv) {
      return ((StringValue)fv).value;
   }

   @Override
   public String asPlain(FieldValue fv) {
      return ((StringValue)fv).value;
   }

   @Override
   public FieldValue parseStrict(String s, String[] errors) {
      // Accepts any string as-is and never sets errors.
      StringValue result = new StringValue(s);
      return result;
   }

   @Override
   public FieldValue wrapValue(Object rawValue) {
      return new StringValue((String)rawValue);
   }

   @Override
   public String[] getValues() {
      return this.values;
   }

   /**
    * Returns true as soon as one field in the list has values matching this one, as judged by
    * sameValues.
    */
   public boolean containsEqual(List<WebTextField> fields) {
      Iterator iterator = fields.iterator();

      while(iterator.hasNext()) {
         if(((WebTextField)iterator.next()).sameValues(this)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Equal only when both arrays have the same non-zero length and every pair of entries matches
    * under Utils.equalsSafe; two empty arrays count as different.
    */
   public boolean sameValues(WebTextField other) {
      boolean result = false;
      if(other != null) {
         String[] arr3 = other.values;
         int l3 = arr3.length;
         if(l3 > 0 && this.values.length == l3) {
            boolean first = true;

            for(int i = 0; i < l3; ++i) {
               if(!Utils.equalsSafe(arr3[i], this.values[i])) {
                  first = false;
                  break;
               }
            }

            result = first;
         }
      }

      return result;
   }

   /**
    * When values is {"a","b"} and docId is "d", the lines are "d","a","b". The id is not added if
    * the joined text starts with "http" in any case, or if docId is null. Empty values or an
    * exception give null with nothing cached, so a later call tries again. Once cached, docId is
    * ignored.
    */
   public FieldDescriptor toLines(String docId) {
      FieldDescriptor result = this.parsed;
      if(this.parsed == null) {
         try {
            if(this.values.length != 0) {
               String allLines = TextUtils2.joinWith((CharSequence)"\n", this.values);
               if(docId != null && !allLines.toLowerCase().startsWith("http")) {
                  allLines = docId + "\n" + allLines;
               }

               this.parsed = new FieldDescriptor(TextUtils2.tokenize(allLines, "\n"));
               result = this.parsed;
            }
         } catch (Exception e) {
            result = null;
         }
      }

      return result;
   }

   @Override
   public void writeTo(ListSerializer contentSerializer) {
      contentSerializer.appendString(this.context.serialize());
      contentSerializer.appendString(this.type);
      // Writes 0 for the sentinel; otherwise writes the length and then each string.
      if(this.values == EMPTY) {
         contentSerializer.appendInt(0);
      } else {
         contentSerializer.appendInt(this.values.length);
         int count = this.values.length;

         for(int i = 0; i < count; ++i) {
            String value = this.values[i];
            contentSerializer.appendString(value);
         }

      }
   }
}
