/*
 * Holds a multiple-choice field of type "10" whose stored value is a comma-separated list of
 * indices into the values array of choice titles. parseStrict turns typed titles into that index
 * list. toIndices turns the list back into in-range indices, which asText (via formatChoices) and
 * asPlain render as titles. The iterator constructor reads a count followed by that many strings,
 * the same sequence writeTo emits after the context and type.
 */
package app.form.field;

import contact.ListSerializer;
import app.ui.util.ActivityLauncher;
import app.model.ref.OverrideMap;
import app.util.ArrayUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ChoiceField2 extends BaseField implements StringArrayProvider {
   /**
    * Shared sentinel for "no choices"; writeTo checks for it by identity and then writes a count
    * of 0.
    */
   public static final String[] EMPTY = new String[0];
   public String[] values;

   /**
    * Leaves values null; copyWith fills it in right after calling this constructor.
    */
   public ChoiceField2(KeyedValue keyedValue) {
      super(keyedValue, "10");
   }

   public ChoiceField2(KeyedValue context, String[] values) {
      super(context, "10");
      if(values == null) {
         values = EMPTY;
      }

      this.values = values;
   }

   /**
    * Consumes the count and then exactly count strings, so the iterator ends up just past this
    * field's entries; a count of zero or less yields EMPTY, and a non-numeric count throws
    * NumberFormatException.
    */
   public ChoiceField2(KeyedValue context, Iterator<String> iterator) {
      super(context, "10");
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
      ChoiceField2 cf = new ChoiceField2(newContext);
      // The copy shares this array rather than cloning it.
      cf.values = this.values;
      return cf;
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
      String value = ((StringValue)fv).value;
      // A null value becomes "" so that toIndices returns no indices instead of failing on the
      // split.
      return this.formatChoices(value == null ? "" : value, false);
   }

   @Override
   public String asPlain(FieldValue fv) {
      String value = ((StringValue)fv).value;
      String text = null;
      if(value != null) {
         value = value.trim();
         if(!value.isEmpty()) {
            StringBuilder buf = new StringBuilder();
            // The entries are joined with a bare comma: with values {"Red","Green","Blue"} and
            // value "0,2", the result is "Red,Blue".
            int[] indices = this.toIndices(value);
            int count = indices.length;
            boolean separate = false;

            for(int i = 0; i < count; ++i) {
               int index = indices[i];
               String variant = this.values[index];
               if(separate) {
                  buf.append(",");
               } else {
                  separate = true;
               }

               buf.append(variant);
            }

            // Null is returned for a null or blank value, and also when no index is below
            // values.length.
            if(buf.length() != 0) {
               text = buf.toString();
            }
         }
      }

      return text;
   }

   @Override
   public FieldValue parseStrict(String s, String[] errors) {
      // Maps each trimmed title to its position; if two titles trim to the same text, the later
      // index wins.
      HashMap<String,Integer> variantsMap = new HashMap();
      int valuesCount = this.values.length;

      for(int i = 0; i < valuesCount; ++i) {
         variantsMap.put(this.values[i].trim(), Integer.valueOf(i));
      }

      HashSet<Integer> unique = new HashSet();
      StringBuilder buf = new StringBuilder();
      // Each comma-separated title is trimmed and looked up. Unknown or repeated titles set
      // errors[0] but do not stop the loop, so errors needs at least one slot. With values
      // {"Red","Green","Blue"}, input "Blue, Red, Blue" yields "2,0" and an error.
      String[] search = s.split(",");
      int count = search.length;

      for(int i = 0; i < count; ++i) {
         String choice = search[i];
         Integer val = variantsMap.get(choice.trim());
         if(val != null && !unique.contains(val)) {
            if(!unique.isEmpty()) {
               buf.append(",");
            }

            buf.append(val);
            unique.add(val);
         } else {
            errors[0] = ActivityLauncher.invalidValueText;
         }
      }

      // When no title matched, the value is null rather than an empty string.
      return new StringValue(buf.length() == 0? null : buf.toString());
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
    * Every comma-separated token is parsed as an int and kept only if it is below values.length,
    * so "0,5" with three values gives {0}. A non-numeric token throws NumberFormatException. The
    * empty-string check matters because "".split(",") gives one empty token, which parseInt would
    * reject.
    */
   public int[] toIndices(String choiceString) {
      int[] indices = new int[0];
      if(!choiceString.isEmpty()) {
         String[] split = choiceString.split(",");
         int count = split.length;

         for(int i = 0; i < count; ++i) {
            String token = split[i];
            int choice = Integer.parseInt(token);
            if(choice < this.values.length) {
               indices = ArrayUtils.appendInt(indices, choice);
            }
         }
      }

      return indices;
   }

   /**
    * Titles are passed through OverrideMap.lookup. With newline set, entries read "1. Red\n2.
    * Blue", where the numbers count only the kept indices; otherwise entries are joined with ", "
    * and carry no numbers.
    */
   public String formatChoices(String choiceString, boolean newline) {
      StringBuilder buf = new StringBuilder();
      int number = 1;
      boolean first = true;
      int[] indices = this.toIndices(choiceString);
      int count = indices.length;

      for(int j = 0; j < count; ++j) {
         int i = indices[j];
         if(first) {
            first = false;
         } else {
            buf.append(newline?Character.valueOf('\n'):", ");
         }

         String value = this.values[i];
         if(newline) {
            buf.append(number);
            buf.append(". ");
         }

         String title = OverrideMap.lookup(value);
         buf.append(title);
         ++number;
      }

      return buf.toString();
   }

   @Override
   public void writeTo(ListSerializer contentSerializer) {
      contentSerializer.appendString(this.context.serialize());
      contentSerializer.appendString(this.type);
      // Writes the value count followed by each choice; this matches what the iterator constructor
      // reads back.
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
