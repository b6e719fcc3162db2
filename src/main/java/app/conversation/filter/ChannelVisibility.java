/*
 * Answers the current session's permission questions: forwarding and routing to a peer, commenting
 * on polls, leaving groups, which dashboard items appear, and which form fields a tag rule lets
 * through. Nearly every check reads the session through getCurrentSession(), looks up the peer's
 * Settings2 through ActivityLauncher.findPeerProfile or helper.resolveSettings, and passes one
 * SortedStringSet from those settings to helper.hasPublicTag. A set holding "$Public" in any case,
 * or one of the session's settings entries, grants access. Each call reads the session again, so
 * answers follow session changes and no results are cached.
 */
package app.conversation.filter;

import android.content.Context;
import android.content.Intent;

import app.sync.model.SyncConstants;
import app.contact.activity.ActionBarActivityBase;
import app.sync2.SyncService;
import app.db.roster.RosterFilter;
import app.enterprise.EnterpriseFacet;
import app.conversation.filter.rule.FilterListener;
import app.conversation.filter.rule.FilterRule;
import app.location.LocationManager;
import app.sync.request.MessageForwardRequest;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.enterprise.editor.ChatGroup;
import app.enterprise.editor.DashboardEditor;
import app.enterprise.editor.EnterpriseEditor;
import app.form.field.BaseField;
import app.form.logic.Index;
import app.form.logic.LogicGraph;
import app.form.logic.Settings2;
import app.form.logic.Template;
import app.form.graph.FieldGraph.FieldKey;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.token.Token;
import app.util.ArrayUtils;
import app.util.SetMap;
import app.util.SortedStringSet;

import com.lorvalix.R;
import com.weltatix.model.poll.SyncLocationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ChannelVisibility {

    /**
     * Must be a SyncService at runtime, because getCurrentSession casts it; any other FilterRule
     * fails with ClassCastException on the first check.
     */
    public final FilterRule provider;
    public final VisibilityHelper helper = new VisibilityHelper();

    public ChannelVisibility(FilterRule app, FilterListener listener) {
        this.provider = app;
    }

    /**
     * May be null; most checks treat null as no session, though hasPublicTag still accepts
     * "$Public" without one.
     */
    public final EnterpriseFacet getCurrentSession() {
        return ((SyncService) provider).getStore();
    }

    /**
     * Null or default settings mean no restriction; otherwise shareRoles must hold "$Public" or
     * one of the session's settings entries.
     */
    public boolean hasSharedAccess(Token id) {
        Settings2 p = helper.resolveSettings(id, getCurrentSession());
        return Settings2.isNullOrDefault(p) ||
                helper.hasPublicTag(getCurrentSession(), p.shareRoles);
    }

    public boolean hasNoSession() {
        return getCurrentSession() == null;
    }

    /**
     * A token that resolves to no owner is not restricted; a non-default peer profile lets
     * viewVotes decide, and a default one allows routing.
     */
    public boolean isAllowedToRoute(Token dest) {
        if (!ActivityLauncher.hasResolvedOwner(helper.resolveRecipient(dest))) {
            return true;
        }

        EnterpriseFacet store = getCurrentSession();
        Settings2 peerSettings = ActivityLauncher.findPeerProfile(store == null ? null : store.getChatId(),
                store == null ? null : store.facet, dest);

        if (!Settings2.isNullOrDefault(peerSettings)) {
            return helper.hasPublicTag(store, peerSettings.viewVotes);
        }

        return true;
    }

    /**
     * Takes the settings branch only when source itself has a resolved owner and a non-default
     * profile; every other case, including a default profile, goes to the poll check in the else
     * branch.
     */
    public boolean canForward(Token source) {
        Settings2 peerSettings = helper.resolveSettings(source, getCurrentSession());
        EnterpriseFacet store = getCurrentSession();

        if (ActivityLauncher.hasResolvedOwner(source) && !Settings2.isNullOrDefault(peerSettings)) {
            if (store != null) {
                // Guest accounts are refused before any tag is examined.
                if (store.isGuestAccount()) {
                    return false;
                }
                // Within the poll's own chat, any non-empty forward set for one of the user's roles allows it
                if (Token.equalsNullSafe(store.getChatId(), ActivityLauncher.getPollChatId(source))) {
                    SortedStringSet roles = store.getSettings();
                    // Each settings entry is tried in order, and the first with a non-empty
                    // multicast or role forward set returns true; the tag values themselves are
                    // not checked here.
                    for (int i = 0; i < roles.items.length; i++) {
                        SetMap multicastTags = peerSettings.multicastForwards;
                        if (multicastTags != null) {
                            SortedStringSet tags = multicastTags.get(roles.items[i]);
                            if (tags != null && tags.items.length > 0) {
                                return true;
                            }
                        }
                        SetMap roleTags = peerSettings.roleForwards;
                        if (roleTags != null) {
                            SortedStringSet tags = roleTags.get(roles.items[i]);
                            if (tags != null && tags.items.length > 0) {
                                return true;
                            }
                        }
                    }
                }
                // Reached outside the poll's chat or when no entry matched. Only a key equal to
                // "$Public", ignoring case, counts, and the first such key's set decides. Example:
                // {"$public" -> {"admin"}} allows forwarding only if "admin" is a settings entry
                // of the session.
                SetMap roleTags = peerSettings.roleForwards;
                if (roleTags != null) {
                    for (String key : roleTags.entries.keySet()) {
                        if ("$Public".equalsIgnoreCase(key)) {
                            return helper.hasPublicTag(store, roleTags.get(key));
                        }
                    }
                }
            }
        } else {
            // With no poll this gives false; otherwise a record without value 83 may be forwarded,
            // and one with it only when isOwnPoll holds.
            PollStateView poll = ActivityLauncher.getPoll(source);
            if (poll != null) {
                return !((Template) ((PollState) poll).getRecord()).hasValue((byte) 83) || ActivityLauncher.isOwnPoll(poll);
            }
        }
        // Also reached when the settings branch has a null session or finds no match.
        return false;
    }

    public boolean isAllowedForItem(EnterpriseFacet store, Token groupId) {
        // Non-special ids and missing or uninitialized sessions are refused before any group
        // lookup.
        if (!groupId.isSpecial() || store == null || !store.isInitialized()) {
            return false;
        }

        EnterpriseEditor snapshot = store.facet;
        ChatGroup group = snapshot == null ? null : snapshot.multicastsById.get(groupId);
        // An unknown group yields null tags, which hasPublicTag rejects.
        return helper.hasPublicTag(store, group != null ? group.showInputBox : null);
    }

    /**
     * A group of the current enterprise is joined through roles, so its members cannot leave it.
     */
    public boolean canLeave(Token chatId) {
        EnterpriseFacet store = getCurrentSession();
        // True with no session or editor, or when chatId maps to no ChatGroup in multicastsById.
        return store == null || store.facet == null || store.facet.multicastsById.get(chatId) == null;
    }

    /**
     * Follower counts are shown for channels outside the current enterprise; an enterprise
     * channel's audience is its roles.
     */
    public boolean hasFollowers(Token chatId) {
        // Always gives the same answer as canLeave.
        return canLeave(chatId);
    }

    public boolean isEnabledFor(Token dest) {
        EnterpriseFacet store = getCurrentSession();
        // Without a session nothing is checked and the answer is true.
        if (store != null) {
            Settings2 peerSettings = helper.resolveSettings(dest, getCurrentSession());
            // Member accounts pass whatever deleteRoles holds; others need a matching entry, and
            // missing settings give null tags and so false.
            return store.isMemberAccount() ||
                    helper.hasPublicTag(store, peerSettings == null ? null : peerSettings.deleteRoles);
        }
        return true;
    }

    public boolean isRestrictedFor(Token dest) {
        EnterpriseFacet store = getCurrentSession();
        // The default is the opposite of isEnabledFor: no session means not restricted.
        if (store == null) return false;

        Settings2 peerSettings = helper.resolveSettings(dest, getCurrentSession());

        return helper.hasPublicTag(store, peerSettings == null ? null : peerSettings.locationRoles);
    }

    public boolean canAccess(Token source) {
        // Anything canNotify allows is also accessible, so the rest of this method can only widen
        // the result.
        if (canNotify(source)) {
            return true;
        }
        Token dest = helper.resolveRecipient(source);
        PollStateView poll = ActivityLauncher.getPoll(source);

        if (ActivityLauncher.hasResolvedOwner(dest)) {
            EnterpriseFacet store = getCurrentSession();
            Settings2 settings = ActivityLauncher.findPeerProfile(store == null ? null : store.getChatId(), store == null ? null : store.facet, source);

            // A non-default profile for a resolved owner settles the answer through allowComments
            // alone.
            if (!Settings2.isNullOrDefault(settings)) {
                return helper.hasPublicTag(store, settings.allowComments);
            }
        }

        // This lookup passes no chat id or editor, so the profile is found without session
        // context. Example: a foreign poll with value 85 fails canNotify, but passes here when
        // this profile is non-default because hasValue(85) is true.
        Settings2 peer = ActivityLauncher.findPeerProfile((Token) null, (EnterpriseEditor) null, source);
        return Settings2.isNullOrDefault(peer) || (poll != null && (ActivityLauncher.isOwnPoll(poll) ||
                ((Template) ((PollState) poll).getRecord()).hasValue((byte) 85)));
    }

    public boolean isFormHidden(Token reference) {
        EnterpriseFacet store = getCurrentSession();

        // No session hides the form; enterprise chat permission shows it outright.
        if (store != null) {
            if (!store.canChatEnterprise()) {
                // With only group chat permission, the form is hidden once any group's roster
                // filter blocks reference; this relies on store.facet being set and on getFilter
                // returning a RosterFilter for each group id.
                if (store.canChatGroup()) {
                    SyncService service = SyncService.INSTANCE;
                    for (ChatGroup c : store.facet.multicastsById.values()) {
                        if (c.isGroup()) {
                            Token groupId = c.multicastId;
                            RosterFilter acl = (RosterFilter) service.rosterGroupSingle.getFilter(groupId);
                            if (acl.isBlocked(reference)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            return false;
        }

        return true;
    }

    /**
     * Every path needs a poll, so a null poll gives false. The poll rule is own poll or a record
     * without value 85, and a resolved owner with a non-default profile must also pass
     * allowComments. Example: resolved owner, default profile and a foreign poll lacking 85 give
     * true.
     */
    public boolean canNotify(Token source) {
        Token dest = helper.resolveRecipient(source);
        PollStateView poll = ActivityLauncher.getPoll(source);

        if (!ActivityLauncher.hasResolvedOwner(dest)) {
            return (poll != null && (ActivityLauncher.isOwnPoll(poll) ||
                    !((Template) ((PollState) poll).getRecord()).hasValue((byte) 85)));
        } else {
            EnterpriseFacet store = getCurrentSession();
            Settings2 settings = ActivityLauncher.findPeerProfile(store == null ? null : store.getChatId(), store == null ? null : store.facet, source);

            if (Settings2.isNullOrDefault(settings)) {
                return poll != null && (ActivityLauncher.isOwnPoll(poll) ||
                        !((Template) ((PollState) poll).getRecord()).hasValue((byte) 85));
            } else {
                return helper.hasPublicTag(store, settings.allowComments) &&
                        poll != null && (ActivityLauncher.isOwnPoll(poll) ||
                        !((Template) ((PollState) poll).getRecord()).hasValue((byte) 85));
            }
        }
    }

    public boolean isItemAllowed(String alias) {
        EnterpriseFacet s = getCurrentSession();
        // An unknown alias gives null tags and so false, as does an absent or uninitialized
        // session.
        if (s != null && s.isInitialized()) {
            DashboardEditor dashboard = s.facet.dashboardsByName.get(alias);
            return helper.hasPublicTag(s, dashboard == null ? null : dashboard.exportDashboard);
        }
        return false;
    }

    public void forwardMessage(Context ctx, Intent shareIntent, Token pollId, Token target) {
        // A session is required whenever the poll is found, since store.getChatId() is read for
        // the request.
        final EnterpriseFacet store = getCurrentSession();
        LocationManager lm = SyncService.INSTANCE.locationManager;

        // getLastLocation() is called before locationInfo is read; a null locationInfo sends the
        // request with null location data.
        lm.getLastLocation();
        final SyncLocationInfo loc = lm.locationInfo;
        PollStateView poll = SyncService.INSTANCE.dbPollCentral.lookup(pollId);
        if (poll != null) {
            String locData = loc != null ? loc.toCsvLine() : null;
            // ctx must be an ActionBarActivityBase for the cast; the request carries the poll's
            // type and record keys along with the share intent.
            new MessageForwardRequest(((ActionBarActivityBase) ctx).getActivityId(),
                    store.getChatId(), target, pollId, ((PollState) poll).getPollType(), locData,
                    ((Template) ((PollState) poll).getRecord()).getKeys(), shareIntent).send();
        } else {
            // An unknown poll id sends nothing and only shows a toast.
            AndroidUtils.makeCenteredToast(ctx.getString(R.string.str_unable_to_forward_message));
        }
    }

    public List<String> getFormItems(final String currentPollAlias) {
        final List<String> items = new ArrayList<>();
        final EnterpriseFacet store = getCurrentSession();

        if (store != null && store.isInitialized()) {
            for (DashboardEditor pi : store.getMembers()) {
                // Null entries are skipped before pi.settings is read. A null currentPollAlias
                // lists every visible "Show on form" item; otherwise the alias must also appear in
                // showOn.
                if (pi != null && ArrayUtils.containsSortedElement(pi.settings.items, "Show on form", true)) {
                    if (currentPollAlias == null || ArrayUtils.containsSortedElement(pi.showOn.items, currentPollAlias, true)) {
                        if (helper.hasPublicTag(store, pi.viewDashboard)) {
                            items.add(pi.name);
                        }
                    }
                }
            }
        }
        return items;
    }

    public List<String> getMulticastItems() {
        List<String> items = new ArrayList<>();
        final EnterpriseFacet store = getCurrentSession();

        if (store != null && store.isInitialized()) {
            for (DashboardEditor pi : store.getMembers()) {
                // isItemVisible returns false for a null entry, so the && stops before pi.settings
                // is read.
                if (isItemVisible(pi) && ArrayUtils.containsSortedElement(pi.settings.items, "Show on multicast", true)) {
                    items.add(pi.name);
                }
            }
        }
        return items;
    }

    public List<String> getDashboardItems() {
        List<String> items = new ArrayList<>();
        final EnterpriseFacet store = getCurrentSession();

        if (store != null && store.isInitialized()) {
            for (DashboardEditor pi : store.getMembers()) {
                // Same filter as getMulticastItems, with the "Show on dashboard" flag.
                if (isItemVisible(pi) && ArrayUtils.containsSortedElement(pi.settings.items, "Show on dashboard", true)) {
                    items.add(pi.name);
                }
            }
        }
        return items;
    }

    public boolean hasMulticastItems() {
        // Builds the whole list only to test whether it is empty; getMulticastItems checks the
        // session again.
        return getCurrentSession() != null && !getMulticastItems().isEmpty();
    }

    public List<String> getAllowedTags(Token source) {
        // The set keeps each tag once when several entries share it, and the returned list has no
        // fixed order. Example: entries A and B mapping to {x,y} and {y,z} give x, y and z once
        // each.
        HashSet<String> list = new HashSet<>();
        if (getCurrentSession() != null) {
            Settings2 peerSettings = helper.resolveSettings(source, getCurrentSession());

            // Default settings or no multicast map give an empty list.
            if (!Settings2.isNullOrDefault(peerSettings) && peerSettings.multicastForwards != null) {
                final SetMap peerMulticastsTags = peerSettings.multicastForwards;
                SortedStringSet roles = getCurrentSession().getSettings();

                for (int i = 0; i < roles.items.length; i++) {
                    SortedStringSet tags = peerMulticastsTags.get(roles.items[i]);
                    if (tags != null) {
                        Collections.addAll(list, tags.items);
                    }
                }
            }
        }
        return new ArrayList<>(list);
    }

    public final boolean isItemVisible(DashboardEditor di) {
        final EnterpriseFacet store = getCurrentSession();
        // A null item yields null tags and so false.
        return store != null && store.isInitialized() && helper.hasPublicTag(store, di == null ? null : di.viewDashboard);
    }

    public boolean isItemNamedVisible(String alias) {
        final EnterpriseFacet store = getCurrentSession();
        // An unknown alias reaches isItemVisible as null and gives false.
        return store != null && store.isInitialized() && isItemVisible(store.facet.dashboardsByName.get(alias));
    }

    public boolean supportsBroadcast(Token id) {
        PollStateView poll = ActivityLauncher.getPoll(id);
        return poll != null && ((Template) ((PollState) poll).getRecord()).isRequired();
    }

    public boolean isItemSelectable(String alias) {
        EnterpriseFacet s = getCurrentSession();
        if (s != null && s.isInitialized()) {
            DashboardEditor dashboard = s.facet.dashboardsByName.get(alias);
            // Works like isItemAllowed but reads locationDashboard.
            return helper.hasPublicTag(s, dashboard == null ? null : dashboard.locationDashboard);
        }
        return false;
    }

    public boolean isPublicFor(Token source) {
        Token dest = helper.resolveRecipient(source);
        // When the recipient's string form is in KEY_LIST the session is dropped, so the lookup
        // and tag check run without it and only "$Public" in sendRoles can grant access. A null
        // recipient is compared as the string "null".
        EnterpriseFacet store = ArrayUtils.containsSortedElement(SyncConstants.KEY_LIST.items, String.valueOf(dest), true) ? null : getCurrentSession();
        Settings2 peerSettings = helper.resolveSettings(source, store);

        return helper.hasPublicTag(store, peerSettings != null ? peerSettings.sendRoles : null);
    }

    public boolean isSelectorSectionVisible() {
        final EnterpriseFacet store = getCurrentSession();
        // Needs enterpriseInfo as well as a session; the flag is looked up in its settings list.
        return store != null && store.enterpriseInfo != null && ArrayUtils.containsSortedElement(store.enterpriseInfo.settings.items, "Show selector section menu", true);
    }

    // Falls back to the lower-case "$Public" condition first, then the exact one
    public final void addPublicTags(BaseField f, LogicGraph graph, SortedStringSet tags) {
        // The condition is keyed by the field's context key and label; when neither "$Public"
        // spelling finds one, tags is left unchanged.
        FieldKey fieldKey = new FieldKey(f.context.key, f.getLabel());
        SortedStringSet key = graph.getCondition(fieldKey, new FieldKey(null, "$Public".toLowerCase()));
        if (key == null) {
            key = graph.getCondition(fieldKey, new FieldKey(null, "$Public"));
            if (key == null) {
                return;
            }
        }
        tags.mergeFrom(key);
    }


    /**
     * Gives the same answer as hasNoSession.
     */
    public boolean isSessionAbsent() {
        return getCurrentSession() == null;
    }

    public boolean matchesTagRules(Token source, BaseField f, LogicGraph g, String label) {
        // The session is dropped for KEY_LIST sources that helper.isAllowedFor rejects. A null
        // session also ends up here, and only public conditions are used.
        EnterpriseFacet dest = ArrayUtils.containsSortedElement(SyncConstants.KEY_LIST.items, String.valueOf(source), true)
                && !helper.isAllowedFor(getCurrentSession(), source) ? null : getCurrentSession();
        SortedStringSet tags = new SortedStringSet();

        if (dest == null) {
            addPublicTags(f, g, tags);
            return helper.matchesTagSet(label, tags);
        }

        SortedStringSet filters = dest.getSettings();

        if (filters != null) {
            String identity = f.context.key;
            FieldKey roleKey;
            SortedStringSet gateTags;

            roleKey = new FieldKey(identity, f.getLabel());
            // Conditions for every settings entry are merged, so a label passes if any entry
            // allows it.
            for (String displayAlias : filters.items) {
                gateTags = g.getCondition(roleKey, new FieldKey(null, displayAlias));
                if (gateTags != null) {
                    tags.mergeFrom(gateTags);
                }
            }

            // The public fallback applies only when there are entries and none produced tags; with
            // zero entries, tags stays empty and matchesTagSet accepts only the label "Invisible".
            if (filters.items.length != 0 &&
                    tags.items.length == 0) {
                addPublicTags(f, g, tags);
            }

            return helper.matchesTagSet(label, tags);
        } else {
            // A null settings set gets the public fallback directly.
            addPublicTags(f, g, tags);
            return helper.matchesTagSet(label, tags);
        }
    }

    // True when the field has no tag restriction or none of the user's roles is listed for it
    public boolean isAllowedByTags(BaseField field, Index visibleStatets) {
        final SortedStringSet reportAliases = visibleStatets.entries.get(field.context.key);
        // A field with no listed states has no restriction.
        if (reportAliases == null || reportAliases.items.length <= 0) {
            return true;
        }

        final EnterpriseFacet store = getCurrentSession();
        if (store != null) {
            final SortedStringSet statusAliases = store.getSettings();
            for (int i = 0; i < statusAliases.items.length; i++) {
                // Repeats the reportAliases lookup; the first settings entry found in it hides the
                // field.
                SortedStringSet reportStates = visibleStatets.entries.get(field.context.key);
                if (reportStates != null && ArrayUtils.containsSortedElement(reportStates.items, statusAliases.items[i], true)) {
                    return false;
                }
            }
            return true;
        } else {
            // Without a session a restricted field is refused.
            return false;
        }
    }
}
