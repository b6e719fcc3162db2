/*
 * Element with four mutable strings read from a tokenizer in the order title, author, date, note
 * and serialized back in that order; it inherits the base defaults, so it is neither a leaf nor
 * raw.
 */
package app.form.content;

import contact.ListSerializer;

import java.util.Iterator;

public class StampPart extends ContentElement {
    public String author;
    public String date;
    public String note;
    public String title;

    public StampPart(Iterator<String> tokenizer) {
        super((byte) 44);
        this.title = tokenizer.next();
        this.author = tokenizer.next();
        this.date = tokenizer.next();
        this.note = tokenizer.next();
    }

    @Override
    public final String serialize() {
        ListSerializer appender = new ListSerializer();
        appender.appendString(this.title);
        appender.appendString(this.author);
        appender.appendString(this.date);
        appender.appendString(this.note);
        return appender.toString();
    }
}
