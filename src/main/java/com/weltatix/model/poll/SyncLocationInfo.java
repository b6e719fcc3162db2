/*
 * Holds one shared location and converts it between the binary packet form, a list line, JSON and
 * Gson. The DataInput constructor and addTo are mirror images: a flag, then both coordinates when
 * the flag is set, then five strings in a fixed order. create and toCsvLine do the same for the
 * list line, where a missing coordinate takes its place as null. isValid, meaning both coordinates
 * are set, decides both the packet flag and isLocationChanged. equals and hashCode cover the same
 * seven fields, so equal objects hash alike.
 */
package com.weltatix.model.poll;

import app.binary.PacketBuilder;
import app.serialization.JsonObject;
import app.util.Utils;
import contact.DataInput;
import contact.ListSerializer;

import java.util.Iterator;

/**
 * A location as the client shares it: coordinates (both absent when unknown) and the address parts
 * found for them. Written as a list line (latitude, longitude, city, state, country, zip, area) and,
 * on the wire, as a coordinate flag, the two coordinates and the five address strings.
 */
public class SyncLocationInfo {
    public Double latitude;
    public Double longitude;
    public String city;
    public String state;
    public String country;
    public String zip;
    public String area;

    public SyncLocationInfo() {
    }

    /**
     * The two doubles are boxed, and the address parts stay null.
     */
    public SyncLocationInfo(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public SyncLocationInfo(Double latitude, Double longitude, String city, String state, String country,
                            String zip, String area) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.state = state;
        this.country = country;
        this.zip = zip;
        this.area = area;
    }

    public SyncLocationInfo(DataInput reader) {
        // The read order must match addTo field for field; when the flag is false both coordinates
        // stay null.
        if (reader.readBoolean()) {
            this.latitude = reader.readDouble();
            this.longitude = reader.readDouble();
        }
        this.city = reader.readString();
        this.state = reader.readString();
        this.country = reader.readString();
        this.zip = reader.readString();
        this.area = reader.readString();
    }

    public PacketBuilder addTo(PacketBuilder builder) {
        boolean hasCoordinates = isValid();
        // The flag is written as one byte and read back with readBoolean.
        builder.appendByte((byte) (hasCoordinates ? 1 : 0));
        if (hasCoordinates) {
            builder.appendDouble(latitude);
            builder.appendDouble(longitude);
        }
        builder.appendString(city);
        builder.appendString(state);
        builder.appendString(country);
        builder.appendString(zip);
        builder.appendString(area);
        return builder;
    }

    /**
     * Reads a line written by {@link #toCsvLine()}; missing trailing parts stay null.
     */
    public static SyncLocationInfo create(String line) {
        SyncLocationInfo info = new SyncLocationInfo();
        if (line == null) {
            return info;
        }
        Iterator<String> it = ListSerializer.parseIterator(line);
        // Each part is read only while the iterator has parts left, so a short line leaves the
        // later fields null.
        info.latitude = it.hasNext() ? parseDouble(it.next()) : null;
        info.longitude = it.hasNext() ? parseDouble(it.next()) : null;
        info.city = it.hasNext() ? it.next() : null;
        info.state = it.hasNext() ? it.next() : null;
        info.country = it.hasNext() ? it.next() : null;
        info.zip = it.hasNext() ? it.next() : null;
        info.area = it.hasNext() ? it.next() : null;
        return info;
    }

    static Double parseDouble(String text) {
        // Empty or "null" text gives null; any other text that is not a number makes
        // Double.valueOf throw NumberFormatException.
        return text == null || text.isEmpty() || "null".equals(text) ? null : Double.valueOf(text);
    }

    public String toCsvLine() {
        ListSerializer ls = new ListSerializer();
        // appendNull keeps the slot, so the address parts stay at the positions create expects.
        if (latitude == null) ls.appendNull(); else ls.appendDouble(latitude);
        if (longitude == null) ls.appendNull(); else ls.appendDouble(longitude);
        ls.appendString(city);
        ls.appendString(state);
        ls.appendString(country);
        ls.appendString(zip);
        ls.appendString(area);
        return ls.toString();
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("city", city);
        json.put("state", state);
        json.put("country", country);
        json.put("zip", zip);
        json.put("area", area);
        return json;
    }

    public com.google.gson.JsonObject toGson() {
        return toJson().json;
    }

    public boolean isValid() {
        return latitude != null && longitude != null;
    }

    /**
     * True when there is no location yet or the coordinates differ from the given ones.
     */
    public boolean isLocationChanged(double lat, double lon) {
        // The comparison is exact after unboxing, so even a change in the last decimal counts:
        // 52.0 against 52.0000001 is a change.
        return !isValid() || latitude != lat || longitude != lon;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SyncLocationInfo)) return false;
        SyncLocationInfo o = (SyncLocationInfo) obj;
        // Utils.equalsSafe lets two nulls match; hashCode uses the same seven fields, which keeps
        // it consistent with equals.
        return Utils.equalsSafe(latitude, o.latitude) && Utils.equalsSafe(longitude, o.longitude)
                && Utils.equalsSafe(city, o.city) && Utils.equalsSafe(state, o.state)
                && Utils.equalsSafe(country, o.country) && Utils.equalsSafe(zip, o.zip)
                && Utils.equalsSafe(area, o.area);
    }

    @Override
    public int hashCode() {
        return Utils.hashAll(latitude, longitude, city, state, country, zip, area);
    }

    @Override
    public String toString() {
        return toCsvLine();
    }
}
