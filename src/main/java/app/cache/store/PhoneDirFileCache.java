/*
 * Keeps a chain of ContactDiff records, each in a file named by its current version and linked to
 * the version before it. collectReferences replays that chain from oldest to newest to rebuild the
 * full set. mergeEntry folds the chain into a single diff. removeEntry collapses the chain into
 * one base entry and then deletes the older files. writeDebugReport walks the chain backwards from
 * the version held in a preference.
 */
package app.cache.store;

import contact.ListSerializer;
import app.binary.PacketBuilder;
import app.cache.base.FileCache;
import app.contacts.ContactDiff;
import app.model.ref.Version;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.TextBuilder;
import app.util.TextUtils2;
import app.util.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PhoneDirFileCache extends FileCache {

    /**
     * Layout is current version, previous version, insert count and inserts, then delete count and
     * deletes. The ContactDiff constructor in readEntry must read it back in this same order.
     */
    public void saveEntry(ContactDiff entry) {
        String key = entry.currVersion;
        PacketBuilder buffer = new PacketBuilder();
        buffer.appendString(entry.currVersion);
        buffer.appendString(entry.prevVersion);
        buffer.appendInt(entry.inserts.size());
        for (Version ce : entry.inserts)
            buffer.appendBytes(ce.toBytes());
        buffer.appendInt(entry.deletes.size());
        for (Version ce : entry.deletes)
            buffer.appendBytes(ce.toBytes());
        writeFile(key, buffer.toBytes());
    }

    public final ContactDiff readEntry(String key) {
        byte[] bytes = readFile(key);
        // A missing or empty file means there is no entry.
        if (bytes == null || bytes.length == 0)
            return null;
        final ContactDiff dirInfo = new ContactDiff(ActivityLauncher.readBuffer(bytes));
        return dirInfo;
    }

    public Set<Version> getReferences(String key) {
        Set<Version> refs = new LinkedHashSet<>();
        collectReferences(key, refs);
        return refs;
    }

    /**
     * Only entries that have a predecessor are collapsed. mergeEntry(key, null) folds the whole
     * chain down to its base, and the result is written back under key with a null previous
     * version. Only after that are the older files deleted, so the key never points at a deleted
     * file.
     */
    public void removeEntry(String key) {
        ContactDiff entry = readEntry(key);
        if (entry != null && entry.prevVersion != null) {
            ContactDiff merged = mergeEntry(key, null);
            if (merged != null) {
                final Set<Version> add = merged.inserts;
                final Set<Version> del = merged.deletes;
                // The merged sets may be null, so empty sets stand in for them and the counts
                // written are zero.
                Set<Version> adds = add == null ? new LinkedHashSet<Version>(0) : add;
                Set<Version> deletes = del == null ? new LinkedHashSet<Version>(0) : del;
                PacketBuilder builder = new PacketBuilder();
                builder.appendString(key);
                builder.appendString(null);
                builder.appendInt(adds.size());
                for (Version ce : adds)
                    builder.appendBytes(ce.toBytes());
                builder.appendInt(deletes.size());
                for (Version ce : deletes)
                    builder.appendBytes(ce.toBytes());
                writeFile(key, builder.toBytes());
                removeRecursive(entry.prevVersion);
            }
        }
    }

    public void deleteFile(String key) {
        try {
            File file = new File(root, key);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            AppLogger.logError(e, "File Cache remove Error %s", key);
        }
    }

    /**
     * Recurses to the base first and deletes the oldest file first. The recursion depth equals the
     * length of the chain.
     */
    public final void removeRecursive(String key) {
        ContactDiff entry = readEntry(key);
        if (entry != null) {
            if (entry.prevVersion != null)
                removeRecursive(entry.prevVersion);
            deleteFile(entry.currVersion);
        }
    }

    /**
     * A base entry only contributes its inserts, while each later entry adds its inserts and then
     * removes its deletes. For example, base v1 {a,b} followed by v2 with insert c and delete a
     * yields {b,c}.
     */
    public final void collectReferences(String key, Set<Version> refs) {
        ContactDiff entry = readEntry(key);
        if (entry != null) {
            if (entry.prevVersion == null) {
                refs.addAll(entry.inserts);
            } else {
                collectReferences(entry.prevVersion, refs);
                refs.addAll(entry.inserts);
                refs.removeAll(entry.deletes);
            }
        }
    }

    /**
     * Folds the diffs newer than other into one. For example, with v1 as the base {a,b} and v2 as
     * +c -a, mergeEntry(v2, null) returns v1 because its previous version equals null. Removing
     * v2's inserts from its deletes and v2's deletes from its inserts leaves inserts {b}. Adding
     * v2's sets then gives inserts {b,c} and deletes {a}.
     */
    public final ContactDiff mergeEntry(String key, String other) {
        // A version compared with itself, or two nulls, gives no diff.
        if (Utils.equalsSafe(key, other))
            return null;
        if (key == null)
            return null;
        ContactDiff entry = readEntry(key);
        if (entry == null)
            return null;
        final String pf = entry.prevVersion;
        // The walk stops at other, so the result covers only the changes after it.
        if (Utils.equalsSafe(pf, other))
            return entry;
        ContactDiff prev = mergeEntry(pf, other);
        if (prev != null) {
            prev.deletes.removeAll(entry.inserts);
            prev.inserts.removeAll(entry.deletes);
            prev.inserts.addAll(entry.inserts);
            prev.deletes.addAll(entry.deletes);
            return prev;
        }
        // When nothing is returned for the predecessor, the chain is broken and this entry alone
        // stands as the diff.
        return entry;
    }

    /**
     * Builds a table with a header row, a blank row, and one row per chain entry from the current
     * version back to the base.
     */
    public void writeDebugReport(TextBuilder sb) {
        final String simpleName = "FileCachePhoneDirSync";
        sb.appendEscaped(simpleName);
        List<Object[]> rows = new LinkedList<>();
        rows.add(new Object[]{"CurrVersion", "PrevVersion", "Inserts", "Deletes"});
        rows.add(new Object[]{"", "", "", ""});
        int[] las = new int[]{1, 1, 0, 0};
        String[] aligns = new String[]{" | ", " | ", " | "};
        try {
            final String prefPhoneSsd = ActivityLauncher.getPrefStore().getString2("PrefPhoneSsd");
            String currVersion = null;
            String prevVersion = null;
            Boolean merged = null;
            ContactDiff entry = null;
            if (prefPhoneSsd != null) {
                // The preference holds a serialized list whose first item is taken as the current
                // version.
                Iterator<String> tkn = ListSerializer.parseIterator(prefPhoneSsd);
                currVersion = tkn.next();
                prevVersion = tkn.next();
                merged = Boolean.parseBoolean(tkn.next());
            }
            entry = readEntry(currVersion);
            while (entry != null) {
                rows.add(new Object[]{entry.currVersion, (entry.prevVersion == null ? "null" : entry.prevVersion), entry.inserts.size(), entry.deletes.size()});
                if (entry.prevVersion != null)
                    entry = readEntry(entry.prevVersion);
                else
                    entry = null;
            }
            Object[][] ms = new Object[rows.size()][];
            int i = 0;
            for (Object[] objects : rows) {
                ms[i++] = objects;
            }
            String text = TextUtils2.formatTable(ms, las, aligns);
            sb.builder.append(text);
        } catch (Exception e) {
            AppLogger.logError(e, "FileCachePhoneDirSync: DebugReport failed ");
        }
    }
}
