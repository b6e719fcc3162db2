/*
 * Shared helpers for mapping forms to and from JSON. The static block fills three byte-to-name
 * tables for question types, content types and field flags, and names translates field type ids to
 * names and back. The read methods fetch a key from a JsonObject and fall back to a default when
 * isNull reports it. The from methods turn a set or an array of strings into a JsonArray.
 */
package app.form.mapping;

import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.core.util.BiMap;

import java.util.Set;

public class FieldTypes {
    public static final BiMap<Byte, String> contentTypes;
    public static final BiMap<Byte, String> fieldFlags;
    public static final BiMap<Byte, String> questionTypes;
    /**
     * Holds no state of its own; its lookups go to the static table in TypeNames.
     */
    public static final TypeNames names = new TypeNames();

    static {
        // The three tables are filled once, when the class is first loaded.
        BiMap<Byte, String> biMap = new BiMap<>();
        questionTypes = biMap;
        biMap.put((byte) 70, "mix");
        questionTypes.put((byte) 71, "discuss");
        questionTypes.put((byte) 72, "plusOne");
        questionTypes.put((byte) 74, "pickOne");
        questionTypes.put((byte) 76, "inputNumber");
        questionTypes.put((byte) 77, "pickMany");
        questionTypes.put((byte) 78, "inputText");
        questionTypes.put((byte) 79, "comboBox");
        BiMap<Byte, String> biMap2 = new BiMap<>();
        contentTypes = biMap2;
        biMap2.put((byte) 31, "unknown");
        contentTypes.put((byte) 32, "text");
        contentTypes.put((byte) 33, "richText");
        contentTypes.put((byte) 34, "audio");
        contentTypes.put((byte) 35, "video");
        contentTypes.put((byte) 36, "image");
        contentTypes.put((byte) 37, "location");
        contentTypes.put((byte) 38, "contact");
        contentTypes.put((byte) 39, "sticker");
        contentTypes.put((byte) 40, "poll");
        contentTypes.put((byte) 41, "phoneNumber");
        contentTypes.put((byte) 42, "recordAudio");
        contentTypes.put((byte) 43, "document");
        contentTypes.put((byte) 44, "linkPreview");
        BiMap<Byte, String> biMap3 = new BiMap<>();
        fieldFlags = biMap3;
        biMap3.put((byte) 80, "privateVotes");
        fieldFlags.put((byte) 81, "anonymous");
        fieldFlags.put((byte) 83, "blockForward");
        fieldFlags.put((byte) 84, "inputMax");
        fieldFlags.put((byte) 85, "blockComment");
        fieldFlags.put((byte) 86, "freezeOrDelete");
        fieldFlags.put((byte) 88, "sendOrBegin");
        fieldFlags.put((byte) 89, "sendOrBeginTimeDelta");
        fieldFlags.put((byte) 90, "pollViewer");
        fieldFlags.put((byte) 92, "clipboard");
        fieldFlags.put((byte) 93, "fieldDefn");
        fieldFlags.put((byte) 94, "inputMin");
        fieldFlags.put((byte) 96, "privateComments");
        fieldFlags.put((byte) 97, "formName");
        fieldFlags.put((byte) 98, "sharedVote");
        fieldFlags.put((byte) 117, "showSubPostReport");
        fieldFlags.put((byte) 100, "collapsed");
        fieldFlags.put((byte) 102, "formDescription");
        fieldFlags.put((byte) 103, "formImage");
        fieldFlags.put((byte) 104, "formPaletteColor");
        fieldFlags.put((byte) 107, "evraLioId");
        fieldFlags.put((byte) 109, "PrevEvraLioId");
        fieldFlags.put((byte) 110, "footer");
        fieldFlags.put((byte) 116, "header");
        fieldFlags.put((byte) 111, "enterpriseSettings");
        fieldFlags.put((byte) 112, "enterpriseId");
        fieldFlags.put((byte) 113, "formWebInit");
        fieldFlags.put((byte) 114, "formWebValidate");
        fieldFlags.put((byte) 115, "formWebDelete");
        fieldFlags.put((byte) 118, "formWebRefresh");
    }

    public static Boolean readBoolean(JsonObject obj, String fieldStr) {
        // Returns null, not false, when isNull reports the key, so callers can tell an absent
        // value from false.
        return !obj.isNull(fieldStr) ? Boolean.valueOf(obj.get(fieldStr).getAsBoolean()) : null;
    }

    public static double readDouble(JsonObject obj, String fieldStr) {
        if (obj.isNull(fieldStr)) {
            // 0.0 stands for both an absent value and a real zero, so callers cannot tell the two
            // apart.
            return 0.0d;
        }
        return obj.get(fieldStr).getAsDouble();
    }

    public static int readInt(JsonObject obj, String fieldStr) {
        if (obj.isNull(fieldStr)) {
            // Same default rule as readDouble, with 0 as the default.
            return 0;
        }
        return obj.get(fieldStr).getAsInt();
    }

    public static JsonArray readArray(JsonObject obj, String fieldStr) {
        if (obj.isNull(fieldStr)) {
            return null;
        }
        // Wraps the value in a new JsonArray; returns null when isNull reports the key.
        return new JsonArray(obj.get(fieldStr).getAsJsonArray());
    }

    public static JsonObject readObject(JsonObject obj, String fieldStr) {
        if (obj.isNull(fieldStr)) {
            return null;
        }
        return new JsonObject(obj.get(fieldStr).getAsJsonObject());
    }

    public static String readString(JsonObject obj, String fieldStr) {
        if (obj.isNull(fieldStr)) {
            return null;
        }
        return obj.get(fieldStr).getAsString();
    }

    public static String readTrimmed(JsonObject obj, String fieldStr) {
        if (obj.isNull(fieldStr)) {
            return null;
        }
        // Same as readString but strips leading and trailing whitespace, so " 3 " becomes "3".
        return obj.get(fieldStr).getAsString().trim();
    }

    public static String toExternalName(String typeName) {
        // Maps a type name to its id, so "pickOne" becomes "3"; names not in the table, such as
        // "expr", pass through unchanged.
        String str = names.toId(typeName);
        if (str != null) {
            return str;
        }
        return typeName;
    }

    public static String toInternalName(String typeName) {
        // Works in the other direction: "3" becomes "pickOne", while an unknown id such as "7" is
        // returned as given, so the two methods round-trip the listed types.
        String str = names.toName(typeName);
        if (str != null) {
            return str;
        }
        return typeName;
    }

    public static JsonArray fromSet(Set<String> set) {
        // Null or empty input yields null, never an empty array.
        if (set == null || set.isEmpty()) {
            return null;
        }
        JsonArray array = new JsonArray();
        for (String value : set) {
            array.add(value);
        }
        return array;
    }

    /**
     * Same null rule as fromSet; each element, including a null one, is passed to add unchanged.
     */
    public static JsonArray fromArray(String[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        JsonArray array = new JsonArray();
        for (String str : data) {
            array.add(str);
        }
        return array;
    }
}
