/*
 * Provides stateless helpers for the visibility classes: tag matching with "$Public" as a
 * wildcard, resolving a poll or user token to a recipient, and peer settings lookup keyed by the
 * session's chat id and editor.
 */
package app.conversation.filter;

import app.enterprise.EnterpriseFacet;
import app.ui.util.ActivityLauncher;
import contact.ProtocolConstants;
import app.enterprise.editor.EnterpriseEditor;
import app.form.logic.Settings2;
import app.form.logic.Template;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.token.Token;
import app.util.ArrayUtils;
import app.util.SetIterator;
import app.util.SortedStringSet;

import java.util.Iterator;
import java.util.Set;

public final class VisibilityHelper {

    public final boolean matchesTagSet(String label, SortedStringSet tags) {

        // Null or empty tags let through only the exact label "Invisible".
        if (tags == null || tags.items.length <= 0) {
            return "Invisible".equals(label);
        }

        return ArrayUtils.containsSortedElement(tags.items, label, true);
    }

    public final boolean hasPublicTag(EnterpriseFacet store, SortedStringSet tags) {

        if (tags == null) return false;

        // "$Public" is checked before the null-store return, so a public set passes without a
        // session. Example: {"$PUBLIC"} with a null store gives true, while {"admin"} gives false.
        Iterator iterator = new SetIterator(tags);
        while (iterator.hasNext()) {
            if ("$Public".equalsIgnoreCase((String) iterator.next()))
                return true;
        }

        if (store == null) return false;

        SortedStringSet roles = store.getSettings();
        for (String role : roles.items) {
            if (tags.contains(role)) return true;
        }

        return false;
    }

    public final boolean isAllowedFor(EnterpriseFacet store, Token recipient) {
        if (store == null) return false;

        // The recipient must resolve to a type A token that the store's editor can find a post
        // for.
        recipient = resolveRecipient(recipient);

        return (recipient != null && recipient.isTypeA() &&
                store.facet.findPost(recipient) != null);
    }

    public final boolean matchesAnyTag(EnterpriseFacet store, Set<String> tags) {
        return tags != null && hasPublicTag(store, new SortedStringSet(tags.toArray(new String[0])));
    }

    public final Token resolveRecipient(Token dest) {
        // A poll token becomes its record's keys, or null if no poll is found; a user token is
        // kept, and any other token becomes null.
        if (ProtocolConstants.isPollToken(dest)) {
            PollStateView poll = ActivityLauncher.getPoll(dest);
            dest = poll == null ? null : ((Template) ((PollState) poll).getRecord()).getKeys();
        } else if (!ProtocolConstants.isUserToken(dest)) {
            dest = null;
        }
        return dest;
    }

    public final Settings2 resolveSettings(Token dest, EnterpriseFacet store) {
        EnterpriseEditor s = store == null ? null : store.facet;

        // A null store makes the lookup run with no chat id and no editor.
        return ActivityLauncher.findPeerProfile(store != null ? store.getChatId() : null, s, dest);
    }
}
