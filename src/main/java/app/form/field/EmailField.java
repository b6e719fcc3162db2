/*
 * Accepts a text value only when it matches a fixed e-mail pattern and stores it unchanged; the
 * field reads and writes no settings of its own.
 */
package app.form.field;

import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import contact.ListSerializer;

import java.util.Iterator;
import java.util.regex.Pattern;

public class EmailField extends TextField {

  public EmailField(KeyedValue kind) {
    super(kind, "email");
  }

  public EmailField(KeyedValue kind, Iterator<String> iter) {
    super(kind, "email");
    iter.next();
  }

  public static final Pattern EMAIL_PATTERN = Pattern.compile(
      "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
      "\\@" +
      "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
      "(" +
      "\\." +
      "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
      ")+"
  );

  public FieldValue parseStrict(String text, String[] errorKeys) {

    try {
      if (TextUtils2.isNullOrEmpty(text) || !EMAIL_PATTERN.matcher(text).matches()) {
        errorKeys[0] =  ActivityLauncher.invalidValueText;
        return null;
        }
    } catch (Exception ex) {
      errorKeys[0] =  ActivityLauncher.invalidValueText;
      return null;
    }

    return new StringValue(text);
  }

  public BaseField copyWith(KeyedValue newKind) {
    return new EmailField(newKind);
  }

  public void writeTo(ListSerializer ls) {
    ls.appendString(context.serialize());
    ls.appendString(this.type);
    ls.appendInt(0);
  }
}
