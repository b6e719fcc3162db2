/*
 * Mapping field. The definition's lines are kept as given and written as a count followed by lines
 * after context and type, which matches the iterator constructor. A value is StringValue text that
 * every display and raw method returns unchanged. Subclasses reuse this class by passing their own
 * type.
 */
package app.form.field;

import contact.ListSerializer;

import java.util.Iterator;

/**
 * Mapping field, type "mapping": its definition lists "key=value,value" lines to pick from and its
 * value is the picked mapping as text in the same form.
 */
public class MappingField extends BaseField implements StringArrayProvider {
   public static final String[] EMPTY = new String[0];
   public final String[] values;

   public MappingField(KeyedValue context, String[] values) {
      this(context, "mapping", values);
   }

   public MappingField(KeyedValue context, String type, String[] values) {
      super(context, type);
      // A null list becomes EMPTY, so values is never null.
      this.values = values == null ? EMPTY : values;
   }

   /**
    * Reads a count followed by that many strings into values.
    */
   public MappingField(KeyedValue context, String type, Iterator<String> iterator) {
      super(context, type);
      int count = Integer.parseInt(iterator.next());
      // A count of zero or less reads nothing more.
      if (count > 0) {
         this.values = new String[count];
         for (int i = 0; i < count; ++i) {
            this.values[i] = iterator.next();
         }
      } else {
         this.values = EMPTY;
      }
   }

   @Override
   public String[] getValues() {
      return this.values;
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      // this.type is passed along, so a copy made here keeps the type string of the instance it
      // was made from.
      return new MappingField(newContext, this.type, this.values);
   }

   @Override
   public String asText(FieldValue fieldValue) {
      return ((StringValue) fieldValue).value;
   }

   @Override
   public String asPlain(FieldValue fieldValue) {
      return ((StringValue) fieldValue).value;
   }

   @Override
   public Object asRaw(FieldValue fieldValue) {
      return ((StringValue) fieldValue).value;
   }

   @Override
   public FieldValue parseStrict(String s, String[] errors) {
      // Any text is accepted and errors is never written, so this parse never fails.
      return new StringValue(s);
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
      // Both branches write a zero count for an empty list, which reads back as EMPTY.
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
