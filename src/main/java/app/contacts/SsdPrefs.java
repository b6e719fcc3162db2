/*
 * Loads the three-item list from the preference store on construction and writes it back in the
 * same order with save. The fields are a working copy, and changes reach storage only through
 * save.
 */
package app.contacts;

import app.ui.util.ActivityLauncher;
import contact.ListSerializer;

import java.util.Iterator;

/**
 * The phone directory references kept in the preference "PrefPhoneSsd" as a list of three items:
 * the current reference, the previous one while a new entry is being written, and the flag that
 * says the last write finished.
 */
public class SsdPrefs {
    public String ssdFirst;
    public String ssdSecond;
    public boolean ssdFlag;

    /**
     * Reads the stored references; with nothing stored all three stay unset.
     */
    public SsdPrefs() {
        String val = ActivityLauncher.getPrefStore().getString2("PrefPhoneSsd");
        if (val != null) {
            // The stored list must hold at least three items, in the order save writes them; each
            // next reads one.
            Iterator<String> iterator = ListSerializer.parseIterator(val);
            this.ssdFirst = iterator.next();
            this.ssdSecond = iterator.next();
            this.ssdFlag = Boolean.parseBoolean(iterator.next());
        }
    }

    public void save() {
        ListSerializer list = new ListSerializer();
        list.appendString(this.ssdFirst);
        list.appendString(this.ssdSecond);
        list.appendBoolean(this.ssdFlag);
        // Stores under the same key the constructor reads, so a new SsdPrefs sees what was saved.
        ActivityLauncher.getPrefStore().putStringCommit("PrefPhoneSsd", list.toString());
    }
}
