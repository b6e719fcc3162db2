/*
 * Holds a star-rating field of type "rating" whose value is a LongValue count of stars. asText
 * draws that many star characters, and asPlain defers to the value's own toString. parseStrict
 * accepts any long, with no range check. values is configuration that writeTo saves as a count
 * followed by the strings.
 */
package app.form.field;

import contact.ListSerializer;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import java.util.Iterator;

public class RatingField extends BaseField implements StringArrayProvider {
   public static final String[] EMPTY = new String[0];
   public final String[] values;

   public RatingField(KeyedValue context, String[] values) {
      super(context, "rating");
      if(values == null) {
         values = EMPTY;
      }

      this.values = values;
   }

   /**
    * Reads the count and then that many strings; a count of zero or less gives EMPTY.
    */
   public RatingField(KeyedValue context, Iterator<String> iterator) {
      super(context, "rating");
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

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      return new RatingField(newContext, this.values);
   }

   @Override
   public FieldValue fromString(String content) {
      return new LongValue(content);
   }

   @Override
   public Object asRaw(FieldValue fv) {
      return Long.valueOf(((LongValue)fv).value);
   }

   /**
    * A value of 3 gives three stars, while zero or a negative value gives "". The count is
    * narrowed to int before repeating, and a null fv also yields "".
    */
   @Override
   public String asText(FieldValue fv) {
      String title = "";
      LongValue longValue = (LongValue)fv;
      if(longValue != null) {
         long stars = longValue.value;
         if(stars > 0L) {
            String symbol = "\u2605";
            title = TextUtils2.repeat(symbol, (int)stars);
         }
      }

      return title;
   }

   @Override
   public String asPlain(FieldValue fv) {
      return fv.toString();
   }

   @Override
   public FieldValue wrapValue(Object rawValue) {
      return new LongValue(this.toLong(rawValue));
   }

   @Override
   public String[] getValues() {
      return this.values;
   }

   /**
    * Any exception sets errors[0] and returns null; 0 and negative numbers are accepted as-is.
    */
   @Override
   public FieldValue parseStrict(String s, String[] errors) {
      try {
         long value = Long.parseLong(s);
         LongValue result = new LongValue(value);
         return result;
      } catch (Exception e) {
         errors[0] = ActivityLauncher.invalidValueText;
         return null;
      }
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
