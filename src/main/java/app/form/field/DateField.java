/*
 * Holds a date field of type "date2" whose value is a LongValue of epoch milliseconds. Input is
 * parsed and output formatted through DateUtils2's short-date format. asText caches the formatted
 * text on the value object, while asPlain formats fresh on each call. values is configuration that
 * writeTo saves as a count followed by the strings.
 */
package app.form.field;

import contact.ListSerializer;
import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;

public class DateField extends BaseField implements StringArrayProvider {
   public static final String[] EMPTY = new String[0];
   public String[] values;

   public DateField(KeyedValue context, String[] values) {
      super(context, "date2");
      this.values = values == null?EMPTY:values;
   }

   /**
    * Reads a count followed by that many strings, matching what writeTo writes after the context
    * and type; a count of zero or less gives EMPTY.
    */
   public DateField(KeyedValue context, Iterator<String> iterator) {
      super(context, "date2");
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
      return new DateField(newContext, this.values);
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
    * The formatted text is stored on the LongValue, so later calls reuse it; the cache is not
    * refreshed if value changes afterwards.
    */
   @Override
   public String asText(FieldValue fv) {
      LongValue longValue = (LongValue)fv;
      if(longValue.text == null) {
         longValue.text = DateUtils2.formatShortDate(longValue.value);
      }

      return longValue.text;
   }

   @Override
   public String asPlain(FieldValue fv) {
      // Formats on every call and does not read or fill the cached text.
      return DateUtils2.formatShortDate(((LongValue)fv).value);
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
    * Only ParseException is caught: on a bad date, errors[0] is set and null is returned, and
    * errors needs at least one slot.
    */
   @Override
   public FieldValue parseStrict(String s, String[] errors) {
      try {
         Date date = DateUtils2.parseShortDate(s);
         LongValue result = new LongValue(date.getTime());
         return result;
      } catch (ParseException e) {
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
