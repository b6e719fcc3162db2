/*
 * Decides whether the app may proceed: with no current user it is ready at once; otherwise the
 * enterprise store must be initialized and have admin chats or allow enterprise or group chat.
 */
package app.conversation.filter;

import app.sync2.SyncService;
import app.enterprise.EnterpriseFacet;
import app.conversation.filter.rule.FilterListener;
import app.conversation.filter.rule.FilterRule;

public class ReadinessChecker {

    public final FilterRule appProvider;
    public final FilterListener userProvider;

    public ReadinessChecker(FilterRule app, FilterListener user) {
        this.appProvider = app;
        this.userProvider = user;
    }

    public boolean isReady() {
        EnterpriseFacet enterpriseStore = ((SyncService) appProvider).getStore();
        // && binds tighter than ||, so a missing user short-circuits everything else. Both
        // providers are cast to SyncService.
        return ((SyncService) userProvider).getCurrentUser() == null ||
                (enterpriseStore != null && enterpriseStore.isInitialized()) &&
                        (!enterpriseStore.getAdminChats().isEmpty() ||
                                enterpriseStore.canChatEnterprise() ||
                                enterpriseStore.canChatGroup());
    }
}
