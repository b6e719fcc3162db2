/*
 * Holds contact metadata for JSON output: roles, languages, string arrays keyed by label, a
 * contact count and a fixed list of setting labels.
 */
package com.weltatix.dto.http.ent.contacts;

import app.serialization.JsonEntity;

import java.util.Map;

public class DtoContactsMetaData extends JsonEntity {

    public String[] roles;
    public String[] languages;
    /**
     * Every instance starts with the same seven labels; only the reference is final, so the array
     * elements can still be changed.
     */
    public final String[] settings = {
            "Allow chat with enterprise contacts",
            "Allow chat with group contacts",
            "Show single chat list",
            "Show selector form menu",
            "Show selector section menu",
            "Show contact menu",
            "Show change role"
    };
    public Map<String, String[]> labels;
    public int contactCount;
}
