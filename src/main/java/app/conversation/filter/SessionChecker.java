/*
 * Reports whether SyncService has a current user; the two methods are exact negations of each
 * other.
 */
package app.conversation.filter;

import app.sync2.SyncService;
import app.conversation.filter.rule.FilterListener;

public class SessionChecker {

    public final FilterListener provider;

    public SessionChecker(FilterListener listener) {
        this.provider = listener;
    }

    public boolean noSession() {
        return ((SyncService) provider).getCurrentUser() == null;
    }

    public boolean hasSession() {
        return ((SyncService) provider).getCurrentUser() != null;
    }
}
