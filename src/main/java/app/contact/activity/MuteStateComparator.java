/*
 * Orders SourceItems so that the current single user's item comes after all others, while the rest
 * compare by their string sort keys, ignoring case.
 */
package app.contact.activity;

import java.util.Comparator;
import java.util.Map;

import app.token.Token;
import app.util.Utils;
import app.library.tree.SourceItem;
import app.ui.util.ActivityLauncher;

public final class MuteStateComparator implements Comparator {
    public final Map sortKeys;

    public MuteStateComparator(Map sortKeys) {
        this.sortKeys = sortKeys;
    }

    @Override
    public int compare(Object t, Object t1) {
        SourceItem fi1 = (SourceItem) t;
        SourceItem fi2 = (SourceItem) t1;
        Token userId = ActivityLauncher.getSingleUserId();
        // Example: if fi1's source is the user, the result is Integer.MAX_VALUE (fi1 later); if
        // only fi2's is, it is Integer.MIN_VALUE (fi1 earlier). Otherwise sortKeys is looked up by
        // each item's source token.
        if (Token.equalsNullSafe(fi1.source, userId) || Token.equalsNullSafe(fi2.source, userId)) {
            if(Token.equalsNullSafe(fi1.source, userId)) {
                return Integer.MAX_VALUE;
            } else {
                return Integer.MIN_VALUE;
            }
        } else {
            String key1 = (String) sortKeys.get(fi1.source);
            String key2 = (String) sortKeys.get(fi2.source);
            return Utils.compareStringsIgnoreCase(key1, key2);
        }
    }
}
