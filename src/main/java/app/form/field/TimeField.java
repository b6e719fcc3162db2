/*
 * Time-of-day field whose values are LongValue milliseconds. Stored text goes through fromString,
 * and user input goes through parseStrict, which places the parsed hour and minute on today's
 * date. Display text is cached on the value, while asPlain formats afresh on every call.
 * Serialization writes the context, the type and a zero count, which the iterator constructor
 * skips.
 */
package app.form.field;

import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;
import contact.ListSerializer;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Time-of-day field, type "time"; the value is epoch milliseconds held in a LongValue and shown as
 * a short time.
 */
public class TimeField extends BaseField {

   public TimeField(KeyedValue context) {
      super(context, "time");
   }

   /**
    * Skips the one parameter token written as a zero count by writeTo.
    */
   public TimeField(KeyedValue context, Iterator<String> iter) {
      super(context, "time");
      iter.next();
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      // Returns a new instance for the new context; the field holds no other state to carry over.
      return new TimeField(newContext);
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
      LongValue longValue = (LongValue)fv;
      // The formatted text is cached on the value object itself, as for dates.
      if(longValue.text == null) {
         longValue.text = DateUtils2.formatShortTime(longValue.value);
      }
      return longValue.text;
   }

   @Override
   public String asPlain(FieldValue fv) {
      return DateUtils2.formatShortTime(((LongValue)fv).value);
   }

   @Override
   public FieldValue wrapValue(Object rawValue) {
      // The raw object is converted with toLong before wrapping.
      return new LongValue(this.toLong(rawValue));
   }

   /**
    * Reads "hh:mm a" (for example "09:30 PM") as that time today.
    */
   @Override
   public FieldValue parseStrict(String s, String[] errors) {
      try {
         Date date = DateUtils2.parseTime(null, s);
         Calendar time = Calendar.getInstance();
         time.setTime(date);
         Calendar today = Calendar.getInstance();
         // Example: "09:30 PM" gives hour 21 and minute 30, so the result is 21:30:00.000 on the
         // current day in the default time zone. The date part of the parsed value is dropped.
         today.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
         today.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
         // Seconds and milliseconds are zeroed, so parsing the same text twice on one day yields
         // equal values.
         today.set(Calendar.SECOND, 0);
         today.set(Calendar.MILLISECOND, 0);
         return new LongValue(today.getTimeInMillis());
      } catch (Exception e) {
         errors[0] = ActivityLauncher.invalidValueText;
         return null;
      }
   }

   @Override
   public void writeTo(ListSerializer ls) {
      ls.appendString(context.serialize());
      ls.appendString(this.type);
      // Zero parameters, matching the token skipped by the iterator constructor.
      ls.appendInt(0);
   }
}
