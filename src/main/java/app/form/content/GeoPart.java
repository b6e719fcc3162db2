/*
 * Location element read from four tokens in the order latitude, longitude, label, address, and
 * serialized as a list in that same order.
 */
package app.form.content;

import contact.ListSerializer;

import java.util.Iterator;

public class GeoPart extends ContentElement {
    public final String address;
    public final String label;
    public final double latitude;
    public final double longitude;

    public GeoPart(Iterator<String> iterator) {
        super((byte) 37);
        // The coordinates are parsed with Double.parseDouble, so a malformed token throws
        // NumberFormatException before any text field is read.
        this.latitude = Double.parseDouble(iterator.next());
        this.longitude = Double.parseDouble(iterator.next());
        this.label = iterator.next();
        this.address = iterator.next();
    }

    @Override
    public final String serialize() {
        ListSerializer appender = new ListSerializer();
        appender.appendDouble(this.latitude);
        appender.appendDouble(this.longitude);
        appender.appendString(this.label);
        appender.appendString(this.address);
        return appender.toString();
    }
}
