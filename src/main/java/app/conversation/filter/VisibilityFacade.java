/*
 * Bundles four checkers built from the same app and user providers, so callers reach all
 * visibility checks through one object; ConversationVisibility receives only the app provider.
 */
package app.conversation.filter;

import app.conversation.filter.rule.FilterListener;
import app.conversation.filter.rule.FilterRule;

public class VisibilityFacade {

    public final SessionChecker serviceState;
    public final ReadinessChecker readiness;
    public final ConversationVisibility accessChecker;
    public final ChannelVisibility channelVisibility;

    public VisibilityFacade(FilterRule app, FilterListener user) {
        this.serviceState = new SessionChecker(user);
        this.readiness = new ReadinessChecker(app, user);
        this.accessChecker = new ConversationVisibility(app);
        this.channelVisibility = new ChannelVisibility(app, user);
    }
}
