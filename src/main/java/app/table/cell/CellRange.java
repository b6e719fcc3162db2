/*
 * A pair of column keys naming a cell, treated as unordered for equality and hashing but kept in
 * the given order in its fields. getLeft returns first when first is primary and second otherwise,
 * and getRight returns the other key. resolve rewrites a range whose right key name holds
 * "/"-separated pieces into a canonical range and caches it in resolved, which CellStore uses as
 * its map key.
 */
package app.table.cell;

import app.table.model.CellKey;
import app.table.model.ColumnKey;
import app.util.StringInterner;
import app.util.TextUtils2;
import app.util.Utils;

public class CellRange implements Comparable {
    public final ColumnKey first;
    public final ColumnKey second;
    public final int hash;
    public CellRange resolved;

    public CellRange(ColumnKey first, ColumnKey second) {
        this.first = first;
        this.second = second;
        // Only the local variables are swapped, so the fields keep the caller's order while the
        // hash is computed on the ordered pair. As a result (a, b) and (b, a) hash alike, matching
        // equals.
        if (first.compareTo(second) > 0) {
            ColumnKey temp = first;
            first = second;
            second = temp;
        }
        hash = Utils.hashCodeSafe(first) + 13 * Utils.hashCodeSafe(second);
    }

    /**
     * The first call computes the result and later calls return the cached one. The split pieces
     * are also stored on the right key, so other ranges sharing that key skip tokenizing.
     */
    public CellRange resolve(StringInterner formatter) {
        if (resolved == null) {
            CellKey r = (CellKey) getRight();
            if (r.parts == null) {
                r.parts = TextUtils2.tokenize(r.name, "/");
                for (int i = 0; i < r.parts.length; i++) {
                    r.parts[i] = formatter.intern(r.parts[i]);
                }
            }
            // Example: right key name "a/b/c" splits to [a, b, c]. If the left key is not single
            // and is named "b", the loop matches at index 1 and gives (primary key "bc",
            // non-primary key "a"). With no match, the unchanged left key is paired with "a". With
            // a single piece, the range resolves to itself.
            if (r.parts.length > 1) {
                CellKey l = (CellKey) getLeft();
                CellKey rootKey = new CellKey(formatter, false, r.parts[0], r.qualifier);
                if (!l.isSingle()) {
                    // Pieces are read as name/suffix pairs from index 1. A trailing name without a
                    // suffix is not matched.
                    for (int i = 1; i + 1 < r.parts.length; i += 2) {
                        String part = r.parts[i];
                        if (l.name.equals(part)) {
                            part += r.parts[i + 1];
                            l = new CellKey(formatter, true, part, l.qualifier);
                            resolved = new CellRange(l, rootKey);
                            return resolved;
                        }
                    }
                }

                // Otherwise not found
                resolved = new CellRange(l, rootKey);
            }
            else {
                resolved = this;
            }
        }
        return resolved;
    }

    @Override
    public int compareTo(Object o) {
        // Compares first keys, then second keys, in field order. Unlike equals, it is sensitive to
        // which key came first.
        CellRange o2 = (CellRange) o;
        int result = first.compareTo(o2.first);
        return result == 0
            ? second.compareTo(o2.second)
            : result;
    }

    @Override
    public boolean equals(Object o) {
        CellRange r2 = (CellRange) o;
        if (Utils.equalsSafe(first, r2.first)) {
            return Utils.equalsSafe(second, r2.second);
        }
        else if (Utils.equalsSafe(second, r2.first)) {
            return Utils.equalsSafe(first, r2.second);
        }
        return false;
    }

    public ColumnKey getLeft() {
        return !((CellKey) first).primary
            ? second
            : first;
    }



    @Override
    public int hashCode() {
        return hash;
    }

    public ColumnKey getRight() {
        return ((CellKey) first).primary
            ? second
            : first;
    }

    @Override
    public String toString() {
        return first + ", " + second;
    }
}
