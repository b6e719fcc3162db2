/*
 * Holds a timestamp field, type "4" unless another type is given, whose value is a LongValue of
 * epoch milliseconds. It parses and formats with DateUtils2's short-date format, as DateField
 * does, but carries no values array. asText caches the formatted text on the value object.
 */
package app.form.field;

import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;
import java.text.ParseException;
import java.util.Date;

public class TimestampField extends BaseField {

   /**
    * The key is a fresh token from ActivityLauncher.jsonLogger, fieldType becomes the value of the
    * KeyedValue, and the field's own type is "4".
    */
   public TimestampField(String fieldType) {
      super(new KeyedValue(ActivityLauncher.jsonLogger.newRandomToken(), fieldType), "4");
   }

   public TimestampField(KeyedValue keyedValue) {
      super(keyedValue, "4");
   }

   /**
    * The type comes from the caller; copyWith does not carry it over, because the copy gets type
    * "4".
    */
   public TimestampField(KeyedValue keyedValue, String fieldType) {
      super(keyedValue, fieldType);
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      return new TimestampField(newContext);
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
    * The formatted text is stored on the LongValue, so later calls return the cached text.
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
      return DateUtils2.formatShortDate(((LongValue)fv).value);
   }

   @Override
   public FieldValue wrapValue(Object rawValue) {
      return new LongValue(this.toLong(rawValue));
   }

   /**
    * Only ParseException is caught, in which case errors[0] is set and null is returned.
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
}
