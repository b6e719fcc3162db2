/*
 * Represents a spacer field of type "12" that carries no configuration strings. writeTo saves a
 * single count of 0, and the iterator constructor consumes that one entry. It produces no plain
 * text and parses no input.
 */
package app.form.field;

import contact.ListSerializer;
import java.util.Iterator;

public class SpacerField extends BaseField {
   public SpacerField(KeyedValue keyedValue) {
      super(keyedValue, "12");
   }

   public SpacerField(KeyedValue context, Iterator<String> iterator) {
      super(context, "12");
      // Discards the count entry written by writeTo so the iterator stays aligned for whatever is
      // read next.
      iterator.next();
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      return new SpacerField(newContext);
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
      // Has no plain-text form, so null is returned for any value.
      return null;
   }

   @Override
   public FieldValue parseStrict(String s, String[] errors) {
      // Returns null for any input and never sets errors.
      return null;
   }

   @Override
   public FieldValue wrapValue(Object rawValue) {
      return new StringValue((String)rawValue);
   }

   @Override
   public void writeTo(ListSerializer contentSerializer) {
      contentSerializer.appendString(this.context.serialize());
      contentSerializer.appendString(this.type);
      // Always writes a count of 0 with no strings after it.
      contentSerializer.appendInt(0);
   }
}
