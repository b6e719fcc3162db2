/*
 * Holds a whole-number field of type "quantity" whose value is a LongValue. asText wraps the
 * number with an optional prefix taken from values[2] and an optional suffix from values[3], each
 * separated from the number by one space. parseStrict accepts only what Long.parseLong accepts.
 * writeTo saves values as a count followed by the strings, the layout the iterator constructor
 * reads.
 */
package app.form.field;

import contact.ListSerializer;
import app.ui.util.ActivityLauncher;
import app.util.StringUtils;
import java.util.Iterator;

public class QuantityField extends BaseField implements StringArrayProvider {
   public static final String[] EMPTY = new String[0];
   public final String[] values;

   public QuantityField(KeyedValue context, String[] values) {
      super(context, "quantity");
      if(values == null) {
         values = EMPTY;
      }

      this.values = values;
   }

   /**
    * Reads the count and then that many strings; a count of zero or less gives EMPTY.
    */
   public QuantityField(KeyedValue context, Iterator<String> iterator) {
      super(context, "quantity");
      int count = Integer.parseInt(iterator.next());
      if(count > 0) {
         this.values = new String[count];

         for(int i = 0; i < count; ++i) {
            this.values[i] = iterator.next();
         }
      } else {
         this.values = EMPTY;
      }
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      return new QuantityField(newContext, this.values);
   }

   @Override
   public FieldValue fromString(String content) {
      return new LongValue(content);
   }

   @Override
   public Object asRaw(FieldValue fv) {
      return Long.valueOf(((LongValue)fv).value);
   }

   @Override
   public String asText(FieldValue fv) {
      // With values {"a","b","$","kg"} and a value of 5, the result is "$ 5 kg"; with only two
      // values it is just "5".
      return this.prefix() + String.valueOf(((LongValue)fv).value) + this.suffix();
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
    * Returns "" when there are fewer than three values or when values[2] is null or empty;
    * otherwise returns values[2] followed by a space.
    */
   public String prefix() {
      String firstText;
      if(this.values.length > 2) {
         firstText = this.values[2];
      } else {
         firstText = null;
      }

      if(firstText != null && firstText.length() != 0) {
         firstText = StringUtils.concat(firstText, " ");
      } else {
         firstText = "";
      }

      return firstText;
   }

   /**
    * Any exception, including null or non-numeric input, sets errors[0] and returns null.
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

   /**
    * Returns "" when there are fewer than four values or when values[3] is null or empty;
    * otherwise returns a space followed by values[3].
    */
   public String suffix() {
      String firstText;
      if(this.values.length > 3) {
         firstText = this.values[3];
      } else {
         firstText = null;
      }

      if(firstText != null && firstText.length() != 0) {
         firstText = StringUtils.concat(" ", firstText);
      } else {
         firstText = "";
      }

      return firstText;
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
