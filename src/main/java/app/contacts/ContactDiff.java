/*
 * Record of one directory version step, with final fields, built either from explicit sets or by
 * reading a binary stream. Both paths store LinkedHashSets, so the numbers keep their insertion or
 * read order.
 */
package app.contacts;

import app.binary.ByteReader;
import app.model.ref.Version;
import app.ui.util.ActivityLauncher;
import contact.DataInput;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One step of the phone directory history: the phone numbers added and removed since the previous
 * version. prevVersion is null for the base of the chain, whose inserts are the whole directory.
 */
public class ContactDiff {
    public final String currVersion;
    public final String prevVersion;
    public final Set<Version> inserts;
    public final Set<Version> deletes;

    /**
     * Null sets are taken as empty.
     */
    public ContactDiff(String currVersion, String prevVersion, Set<Version> inserts, Set<Version> deletes) {
        this.currVersion = currVersion;
        this.prevVersion = prevVersion;
        // The sets are copied, so later changes to the caller's sets do not reach this diff, and
        // duplicate numbers collapse into one.
        this.inserts = inserts == null ? new LinkedHashSet<Version>() : new LinkedHashSet<>(inserts);
        this.deletes = deletes == null ? new LinkedHashSet<Version>() : new LinkedHashSet<>(deletes);
    }

    /**
     * Reads what PhoneDirFileCache.saveEntry writes: the two versions, then each set as a count
     * followed by that many numbers.
     */
    public ContactDiff(DataInput input) {
        ByteReader reader = (ByteReader) input;
        this.currVersion = reader.readString();
        this.prevVersion = reader.readString();
        this.inserts = readSet(reader);
        this.deletes = readSet(reader);
    }

    private static Set<Version> readSet(ByteReader reader) {
        int count = reader.readInt();
        // A negative count gives an empty set: the capacity is clamped to 0 so LinkedHashSet does
        // not throw, and the loop never runs.
        Set<Version> set = new LinkedHashSet<>(Math.max(count, 0));
        for (int i = 0; i < count; i++) {
            // Each number is read as a byte block and turned into a Version through
            // ActivityLauncher.readBuffer.
            set.add(new Version(ActivityLauncher.readBuffer(reader.readBytes())));
        }
        return set;
    }
}
