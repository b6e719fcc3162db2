/*
 * Holds a contact reference whose stored value is a ListSerializer list containing a title and
 * then a token string. parseStrict and encode both build that two-entry layout, with the token
 * written through String.valueOf. parseContact reads the token back, and asText returns the title.
 * The values array is configuration that writeTo saves as a count followed by the strings.
 */
package app.form.field;

import contact.ListSerializer;
import app.token.Token;
import java.util.Iterator;

public class ContactField extends BaseField implements StringArrayProvider {
   public static final String[] EMPTY = new String[0];
   public final String[] values;

   /**
    * Takes the type from the caller, which lets copyWith keep it; the data constructor below
    * always uses "contact".
    */
   public ContactField(KeyedValue context, String type, String[] params) {
      super(context, type);
      this.values = params == null?EMPTY:params;
   }

   /**
    * Reads a count followed by that many strings, the layout writeTo emits after the context and
    * type; a count of zero or less gives EMPTY.
    */
   public ContactField(KeyedValue context, String type, Iterator<String> iterator) {
      super(context, type);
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

   public ContactField(KeyedValue context, String[] data) {
      super(context, "contact");
      this.values = data == null?EMPTY:data;
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      // Keeps the type of the source field.
      return new ContactField(newContext, this.type, this.values);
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
      // Returns the first list entry, which is the title in the layout that encode and parseStrict
      // produce.
      return ListSerializer.parseList(((StringValue)fv).value).get(0);
   }

   @Override
   public String asPlain(FieldValue fv) {
      return ((StringValue)fv).value;
   }

   @Override
   public FieldValue parseStrict(String s, String[] errors) {
      FieldValue result = null;

      // The input is re-encoded from its first two entries; any entries after those are dropped. A
      // token that does not parse is written by String.valueOf, which gives the text "null" for a
      // null reference. Any exception, such as fewer than two entries, leaves the result null, and
      // errors is never set.
      try {
         Iterator<String> iterator = ListSerializer.parseIterator(s);
         String title = iterator.next();
         Token token = Token.parseTokenOrNull(iterator.next());
         ListSerializer buffer = new ListSerializer();
         buffer.appendString(title);
         buffer.appendString(String.valueOf(token));
         String value = buffer.toString();
         result = new StringValue(value);
      } catch (Exception e) {
	// malformed input yields no value
      }
	return result;
   }

   @Override
   public FieldValue wrapValue(Object rawValue) {
      return new StringValue((String)rawValue);
   }

   /**
    * Wraps the whole serialized list, title and token together, as the key; a null input gives
    * null.
    */
   public static FieldKey toPlainText(StringValue sv) {
      return sv == null?null:new FieldKey(sv.value);
   }

   /**
    * Builds the same two-entry list as parseStrict, so parseContact can read back the token
    * written here.
    */
   public static StringValue encode(String title, Token token) {
      ListSerializer buffer = new ListSerializer();
      buffer.appendString(title);
      buffer.appendString(String.valueOf(token));
      String joined = buffer.toString();
      return new StringValue(joined);
   }

   /**
    * Skips the title and returns the parsed token. It catches nothing, so a value with fewer than
    * two entries makes the iterator call throw.
    */
   public static Token parseContact(StringValue sv) {
      if(sv != null) {
         String joined = sv.value;
         Iterator<String> it = ListSerializer.parseIterator(joined);
         String title = it.next();
         Token token = Token.parseTokenOrNull(it.next());
         return token;
      } else {
         return null;
      }
   }

   @Override
   public String[] getValues() {
      return this.values;
   }

   @Override
   public void writeTo(ListSerializer contentSerializer) {
      contentSerializer.appendString(this.context.serialize());
      contentSerializer.appendString(this.type);
      // Writes a count of 0 for the sentinel; otherwise writes the length and then each string.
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
