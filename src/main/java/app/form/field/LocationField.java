/*
 * Location field. Its definition strings are read and written as a count followed by strings, like
 * the other list-based fields. A value is kept as the whole serialized string: parseLocationInfo
 * unpacks it into a SyncLocationInfo for display and for checking typed input, while asPlain and
 * asRaw return the stored string unchanged.
 */
package app.form.field;

import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import com.weltatix.model.poll.SyncLocationInfo;
import contact.ListSerializer;

import java.util.Iterator;

/**
 * Location field, type "location". values[0] names the mode ("Any location", "Current location",
 * or either with " switch"); a value is a serialized list of the user id, the time it was taken
 * and the location line.
 */
public class LocationField extends BaseField {
   public static final String[] EMPTY = new String[0];
   public final String[] values;

   public LocationField(KeyedValue context, String[] values) {
      super(context, "location");
      // A null list becomes EMPTY, so values is never null.
      this.values = values == null ? EMPTY : values;
   }

   /**
    * Reads a count followed by that many strings into values.
    */
   public LocationField(KeyedValue context, Iterator<String> iterator) {
      super(context, "location");
      // A count of zero or less leaves values as EMPTY and reads nothing more.
      int count = Integer.parseInt(iterator.next());
      if (count > 0) {
         this.values = new String[count];
         for (int i = 0; i < count; ++i) {
            this.values[i] = iterator.next();
         }
      } else {
         this.values = EMPTY;
      }
   }

   /**
    * The location held by a value; the user id and time before it are skipped.
    */
   public static SyncLocationInfo parseLocationInfo(FieldValue fieldValue) {
      Iterator<String> it = ListSerializer.parseIterator(((StringValue) fieldValue).value);
      // The first two items are read and dropped; a list with fewer than two items makes next
      // throw.
      it.next();
      it.next();
      // With exactly two items, create receives null.
      return SyncLocationInfo.create(it.hasNext() ? it.next() : null);
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      return new LocationField(newContext, this.values);
   }

   /**
    * Shows "area, city", else the state, else the country, else the coordinates.
    */
   @Override
   public String asText(FieldValue fieldValue) {
      SyncLocationInfo info = parseLocationInfo(fieldValue);
      StringBuilder b = new StringBuilder();
      // Example: area "North" with city "Springfield" gives "North, Springfield"; a city alone
      // gives just the city, with no comma.
      if (!TextUtils2.isNullOrEmpty(info.area)) {
         b.append(info.area);
      }
      if (!TextUtils2.isNullOrEmpty(info.city)) {
         if (b.length() > 0) {
            b.append(", ");
         }
         b.append(info.city);
      }
      // Once area or city is present, the state, country and coordinates are never shown.
      if (b.length() > 0) {
         return b.toString();
      } else if (!TextUtils2.isNullOrEmpty(info.state)) {
         return info.state;
      } else if (!TextUtils2.isNullOrEmpty(info.country)) {
         return info.country;
      } else if (info.isValid()) {
         return info.latitude + ", " + info.longitude;
      }
      // Empty text when no part is set and the coordinates are not valid.
      return "";
   }

   @Override
   public String asPlain(FieldValue fieldValue) {
      return ((StringValue) fieldValue).value;
   }

   @Override
   public Object asRaw(FieldValue fieldValue) {
      return ((StringValue) fieldValue).value;
   }

   /**
    * Accepts only text that holds a location with coordinates.
    */
   @Override
   public FieldValue parseStrict(String s, String[] errors) {
      try {
         // The whole typed text must be in the serialized list form; any exception while parsing,
         // such as a list that is too short, is caught and reported as an invalid value.
         if (parseLocationInfo(new StringValue(s)).isValid()) {
            return new StringValue(s);
         }
      } catch (Exception ignored) {
      }
      errors[0] = ActivityLauncher.invalidValueText;
      return null;
   }

   @Override
   public FieldValue fromString(String content) {
      return new StringValue(content);
   }

   @Override
   public FieldValue wrapValue(Object rawValue) {
      return new StringValue((String) rawValue);
   }

   @Override
   public void writeTo(ListSerializer contentSerializer) {
      contentSerializer.appendString(this.context.serialize());
      contentSerializer.appendString(this.type);
      // Either branch writes a zero count for an empty list.
      if (this.values == EMPTY) {
         contentSerializer.appendInt(0);
      } else {
         contentSerializer.appendInt(this.values.length);
         for (String value : this.values) {
            contentSerializer.appendString(value);
         }
      }
   }
}
