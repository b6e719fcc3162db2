/*
 * Holds one contact as public fields, filled either from a JSON object or, through the nested
 * ContactBasic subclass, from individual values. The JSON constructor reads each field from its
 * own key with a null or 0 fallback, while the value constructor swaps null sets and label maps
 * for empty ones. equals and hashCode cover the same ten fields, and both leave out updateTime.
 */
package app.contact.model;

import app.model.ref.Version;
import app.serialization.JsonObject;
import app.token.Token;
import app.util.SortedStringSet;
import app.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Contact model, built from values or parsed from a JSON object
 */
public class ContactRecord {

    /**
     * Public subclass that exists to reach the private value constructor, so callers build a
     * record from values by creating a ContactBasic.
     */
    public static class ContactBasic extends ContactRecord {
        public ContactBasic(Integer statusP, String nameP,
                            Version phoneP, String mailP, SortedStringSet roleP,
                            String languageP, SortedStringSet settingsP,
                            Map<String, String> labelsP, Token singleIdP, SortedStringSet parentP, long updateTimeP) {
            super(statusP, nameP, phoneP, mailP, roleP, languageP, settingsP, labelsP, singleIdP, parentP, updateTimeP);
        }
    }

    public ContactRecord(JsonObject itemJ) {
        // When isNull reports Active, the field stays null instead of being unboxed to an int, so
        // an unset status stays distinct from 0.
        this.active = !itemJ.isNull("Active") ? itemJ.get("Active").getAsInt() : null;
        this.name = itemJ.optString("Name", (String) null);
        this.phone = Version.parse(itemJ.optString("Phone number", (String) null));
        this.email = itemJ.optString("Email", (String) null);
        this.roles = SortedStringSet.fromList(itemJ.getJsonArray("Roles"));
        this.language = itemJ.optString("Language", (String) null);
        this.settings = SortedStringSet.fromList(itemJ.getJsonArray("Settings"));
        this.singleId = Token.parseTokenOrNull(itemJ.optString("SingleId", (String) null));
        this.parent = SortedStringSet.fromList(itemJ.getJsonArray("Parent"));
        // UpdateTime is a primitive long, so an input without a value stores 0.
        this.updateTime = !itemJ.isNull("UpdateTime") ? itemJ.get("UpdateTime").getAsLong() : 0;
        JsonObject labelsJ = itemJ.getObject("Labels");
        // Labels are copied key by key into a fresh HashMap; with no Labels object the map stays
        // empty, so on this path labels is never null.
        this.labels = new HashMap<>();
        if (labelsJ != null) {
            for (String it : labelsJ.keys()) {
                this.labels.put(it, labelsJ.getString(it));
            }
        }
    }

    private ContactRecord(Integer statusP, String nameP, Version phoneP, String mailP,
                          SortedStringSet roleP, String languageP, SortedStringSet settingsP, Map<String, String> labelsP,
                          Token singleIdP, SortedStringSet parentP, long updateTimeP) {
        this.active = statusP;
        this.name = nameP;
        this.phone = phoneP;
        this.email = mailP;
        // Null sets and maps become empty ones, so code reading a record built here can iterate
        // roles, settings, labels and parent without null checks.
        this.roles = roleP != null ? roleP : new SortedStringSet();
        this.language = languageP;
        this.settings = settingsP != null ? settingsP : new SortedStringSet();
        this.labels = labelsP != null ? labelsP : new HashMap<>();
        this.singleId = singleIdP;
        this.parent = parentP != null ? parentP : new SortedStringSet();
        this.updateTime = updateTimeP;
    }

    public SortedStringSet getRoles() {
        return roles;
    }

    @Override
    public boolean equals(Object objP) {
        // updateTime is not compared, so two records that differ only in update time are equal,
        // which matches hashCode.
        ContactRecord contactM = (ContactRecord) objP;
        return contactM != null && Utils.equalsSafe(this.active, contactM.active) &&
                Utils.equalsSafe(this.singleId, contactM.singleId) &&
                Utils.equalsSafe(this.name, contactM.name) &&
                Utils.equalsSafe(this.phone, contactM.phone) &&
                Utils.equalsSafe(this.email, contactM.email) &&
                Utils.equalsSafe(this.roles, contactM.roles) &&
                Utils.equalsSafe(this.language, contactM.language) &&
                Utils.equalsSafe(this.settings, contactM.settings) &&
                Utils.equalsSafe(this.labels, contactM.labels) &&
                Utils.equalsSafe(this.parent, contactM.parent);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares. active, roles and singleId are not
        // final, so changing them on a record held in a hash-based collection changes its hash.
        return Utils.hashAll(active, name, phone, email, roles, language, settings, labels, singleId, parent);
    }

    public Integer active;
    public final String name;
    public final Version phone;
    public final String email;
    public SortedStringSet roles;
    public final String language;
    public final SortedStringSet settings;
    public final Map<String, String> labels;
    public Token singleId;
    public final SortedStringSet parent;
    public long updateTime;
}
