/*
 * Decides whether a conversation named by a token should be shown, depending on its kind: a facet,
 * a multicast group or channel, or a poll. isVisible is the core check. It looks items up through
 * the SyncService singleton and uses the enterprise session from getSession, which needs the
 * wrapped FilterRule to be a SyncService. Besides its boolean result, it can report a second fact
 * through an AtomicBoolean out-parameter, which isVisibleSimple discards.
 */
package app.conversation.filter;

import app.conversation.filter.rule.FilterRule;
import app.enterprise.EnterpriseFacet;
import app.enterprise.editor.ChatGroup;
import app.facet.db.FacetRecord;
import app.notify.contact.ChannelContact;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.sync.model.GroupItem;
import app.sync.model.SyncConstants;
import app.sync.model.SyncItem;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolConstants;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConversationVisibility {
    /**
     * Shared helper for the tag and permission checks used by the enterprise and poll branches.
     */
    public final VisibilityHelper rules = new VisibilityHelper();
    public final FilterRule source;

    public ConversationVisibility(FilterRule source) {
        this.source = source;
    }

    public boolean isUnavailable() {
        return getSession() == null;
    }

    public final EnterpriseFacet getSession() {
        // Throws ClassCastException if the source given to the constructor is not a SyncService.
        return ((SyncService) this.source).getStore();
    }

    public boolean isVisible(Token token, AtomicBoolean flag) {
        if ((ProtocolConstants.isMulticastToken(token) || ProtocolConstants.isFacetToken(token))) {
            // Facet tokens are tested first, so a token that passes both tests is looked up as a
            // facet.
            SyncItem syncItem = ProtocolConstants.isFacetToken(token) ? SyncService.INSTANCE.facetCentral.findFacet(token) : SyncService.INSTANCE.contacts.findContact(token);
            if (syncItem != null) {
                if (ProtocolConstants.isFacetToken(token)) {
                    boolean ownedByMe = ((FacetRecord) syncItem).isOwnedByMe();
                    // For facets, the flag and the result hold the same ownership value.
                    flag.set(ownedByMe);
                    return ownedByMe;
                } else if (ProtocolConstants.isMulticastToken(token)) {
                    GroupItem groupItem = (GroupItem) syncItem;
                    // Channels whose key carries an enterprise id are judged by the enterprise
                    // session rather than by membership.
                    if (((ChannelContact) groupItem).channelKey.getEnterpriseId() != null) {
                        EnterpriseFacet session = getSession();
                        // Without an initialized session, enterprise channels fall back to their
                        // key being searchable.
                        if (session == null || !session.isInitialized()) {
                            ChannelContact channel = (ChannelContact) groupItem;
                            // This early return leaves the flag untouched.
                            return channel.channelKey.isSearchable();
                        }
                        ChatGroup chat = session.facet.multicastsById.get(token);
                        // A missing chat still reaches hasPublicTag, with a null invite-link
                        // setting.
                        boolean matches = this.rules.hasPublicTag(session, chat == null ? null : chat.showInviteLink);
                        flag.set(matches);
                        return matches;
                    } else {
                        ChannelContact channel = (ChannelContact) groupItem;
                        boolean isMember = channel.isCurrentUserMember();
                        // The flag always records membership here, even when the token matches
                        // neither case below and the method ends up returning false.
                        flag.set(isMember);
                        if (ProtocolConstants.isGroupToken(token)) {
                            // Group tokens stay visible to non-members while the channel key is
                            // valid.
                            return isMember || channel.channelKey.isValid();
                        } else if (ProtocolConstants.hasTypeTwo(token)) {
                            return isMember;
                        }
                    }
                }
            }
        } else if (ProtocolConstants.isPollToken(token)) {
            PollStateView pollView = ActivityLauncher.getPoll(token);
            EnterpriseFacet store = getSession();
            if (pollView != null) {
                // Allowed polls and polls of type 70 are decided only by the form-hidden check;
                // store may be null here and is passed on as is.
                if (this.rules.isAllowedFor(store, token) || ((PollState) pollView).getPollType() == 70) {
                    return SyncService.INSTANCE.visibilityFacade.channelVisibility.isFormHidden(token);
                }
                // Otherwise the poll is visible to a member account of an existing store, or when
                // isOwnPoll accepts the view.
                return (store != null && store.isMemberAccount()) || ActivityLauncher.isOwnPoll(pollView);
            }
        }
        // Reached for other token kinds, for items or polls that are not found, and for multicast
        // tokens that are neither group nor type-two tokens.
        return false;
    }

    /**
     * Whether the current user is one of the group's or channel's hosts, who manage it.
     */
    public boolean isManager(Token token) {
        // Only multicast tokens are looked up, so any other token gives false; the result is the
        // found contact's current-user membership flag.
        SyncItem item = ProtocolConstants.isMulticastToken(token) ? SyncService.INSTANCE.contacts.findContact(token) : null;
        return item != null && ((ChannelContact) item).isCurrentUserMember();
    }

    public boolean isVisibleSimple(Token token) {
        return isVisible(token, new AtomicBoolean());
    }

    public boolean isBlocked(Token token) {
        // True only when the token fails the key check and no session is available; while a
        // session exists, nothing is blocked.
        return !SyncConstants.matchesKey(token) && getSession() == null;
    }
}
