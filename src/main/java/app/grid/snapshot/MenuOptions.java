/*
 * Holds two kinds of menu data: a fixed set of entry names the report acts on, checked with
 * isKnown, and the two lists of menu paths a web table sends, read by fromJson and written back by
 * toJson as the same "common" and "single" arrays. Only the two lists go through JSON. An instance
 * built by fromJson has an empty options set, so isKnown on it is always false.
 */
package app.grid.snapshot;

import app.serialization.JsonArray;
import app.serialization.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Menu entries a report handles itself (the row actions); any other entry is passed on with the
 * row's values. A web table also names the entries of its own menus: those for the whole table
 * ("common") and those for one selected row ("single"), as menu paths.
 */
public class MenuOptions implements Serializable {
    public static final MenuOptions KNOWN_OPTIONS = new MenuOptions("Open post", "Forward post", "Delete post");

    public final Set<String> options;
    public List<String> commonOptions = new ArrayList<>();
    public List<String> singleSelectionOptions = new ArrayList<>();

    public MenuOptions(String... options) {
        // The LinkedHashSet drops duplicate names and keeps the order in which they were given.
        this.options = new LinkedHashSet<>(Arrays.asList(options));
    }

    public boolean isKnown(String path) {
        // A null path is never known, and the set is not consulted for it.
        return path != null && options.contains(path);
    }

    /**
     * Reads {"common": [paths], "single": [paths]}; null for a missing object.
     */
    public static MenuOptions fromJson(JsonObject json) {
        if (json == null) {
            return null;
        }
        MenuOptions menus = new MenuOptions();
        menus.commonOptions = strings(json.getJsonArray("common"));
        menus.singleSelectionOptions = strings(json.getJsonArray("single"));
        return menus;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.put("common", toArray(commonOptions));
        json.put("single", toArray(singleSelectionOptions));
        return json;
    }

    static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        // A missing array (null) gives an empty list rather than null, so both list fields stay
        // non-null after fromJson.
        for (int i = 0; array != null && i < array.size(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    static JsonArray toArray(List<String> list) {
        JsonArray array = new JsonArray();
        for (String s : list) {
            array.add(s);
        }
        return array;
    }
}
