/*
 * Extends TextField with type "readOnlyText" and keeps its value handling, adding a values array
 * of strings. That array is exposed through getValues and firstValue, and writeTo saves it as a
 * count followed by the strings, the layout the iterator constructor reads.
 */
package app.form.field;

import contact.ListSerializer;
import java.util.Iterator;

public class ReadOnlyTextField extends TextField implements StringArrayProvider {
   public static final String[] EMPTY = new String[0];
   public String[] values;

   /**
    * Leaves values null; firstValue handles that case, and copyWith sets values after using this
    * constructor.
    */
   public ReadOnlyTextField(KeyedValue keyedValue) {
      super(keyedValue, "readOnlyText");
   }

   public ReadOnlyTextField(KeyedValue context, String[] values) {
      super(context, "readOnlyText");
      this.values = values == null?EMPTY:values;
   }

   public ReadOnlyTextField(KeyedValue context, Iterator<String> iterator) {
      super(context, "readOnlyText");
      // Reads the count and then that many strings; a count of zero or less gives EMPTY.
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

   /**
    * Returns "" when values is null or empty.
    */
   public String firstValue() {
      return this.values != null && this.values.length > 0?this.values[0]:"";
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      ReadOnlyTextField cf = new ReadOnlyTextField(newContext);
      // The copy shares the same array rather than a clone.
      cf.values = this.values;
      return cf;
   }

   @Override
   public String[] getValues() {
      return this.values;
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
