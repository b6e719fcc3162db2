package app.enterprise;

import app.db.roster.RosterFilter;

import app.cache.store.DiskCacheChannelEvraLioIds;
import app.notify.contact.ContactEntry;
import app.notify.contact.ChannelContact;
import evralio.cache.EvraLioCentral;
import app.recent.cache.ChatRemoveTask;
import app.recent.cache.RecentChatCentral;
import app.sync.chat.SyncChatHandler;
import app.sync.model.ChatItem;
import app.sync.model.GroupItem;
import app.sync.request.EnterpriseSelfContactRequest;
import app.sync2.SyncService;
import app.sync2.TaskExecutor;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.ui.util.PreferenceStore;
import app.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the known enterprise facets keyed by enterprise id and tracks which one is active; the
 * active choice is persisted through the preference store.
 */
public class EnterpriseManager {

    /**
     * Insertion order follows the order enterprises were added; getEnabledEnterprises re-sorts its
     * copy, so callers should not rely on this order.
     */
    public Map <Token, EnterpriseFacet> enterprises = new LinkedHashMap <> ();
    /**
     * Volatile so unsynchronized readers such as updateActive see the latest value, though writes
     * happen under this object's lock.
     */
    public volatile EnterpriseFacet activeEnterprise;

    // ==================== Constructors ====================

    public EnterpriseManager () {
        SyncService.INSTANCE.updateUiThreadFlag ();

        // Only type-nine tokens are enterprises; a null registry lookup is dropped by
        // addEnterprise.
        for (Token token : ((RosterFilter) ActivityLauncher.getPollTheme ((byte) 106)).getUsers ()) {
            if (!token.isTypeNine ()) continue;
            ChatItem item = (ChatItem) SyncService.INSTANCE.contacts.findContact (token);
            addEnterprise (item);
        }

        SyncService.INSTANCE.updateUiThreadFlag ();

        // Migrate any older enterprise poll arts
        PreferenceStore preference = ActivityLauncher.getPrefStore ();
        // The migration runs once: the marker is written in finally, so a failed migration is
        // logged and not retried.
        if (preference.getString2 ("PrefEvraLioMigrateVer") == null) {
            try {
                migratePollArts ();
                SyncService.INSTANCE.evraLioCentral.removeOrphans ();
            } catch (Exception e) {
                AppLogger.logError (e, "migrateEntPollArts failed");
            } finally {
                preference.putStringCommit ("PrefEvraLioMigrateVer", "release, 526, 2019.11.13");
            }
        }

        // Must run after the facets are loaded, otherwise the saved token finds no facet and the
        // active enterprise is cleared.
        selectEnterprise (ActivityLauncher.getPrefStore ().getActiveEnterprise ());
    }

    // ==================== Public Methods ====================

    synchronized public EnterpriseFacet getActiveEnterprise () {
        return activeEnterprise;
    }

    /**
     * Returns a new sorted list of initialized facets only, so callers may modify it without
     * touching the map.
     */
    synchronized public List<EnterpriseFacet> getEnabledEnterprises () {
        List <EnterpriseFacet> results = new ArrayList <> (enterprises.size ());
        for (EnterpriseFacet facet : enterprises.values ()) {
            if (facet.isInitialized ()) {
                results.add (facet);
            }
        }

        Collections.sort (results);
        return results;
    }

    // Migrate channel poll id caches
    public final void migratePollArts () {

        SyncService.INSTANCE.updateUiThreadFlag ();
        for (Token qId : ((RosterFilter) ActivityLauncher.getPollTheme ((byte) 65)).getUsers ()) {
            if (!qId.isTypeTwoOrThree ()) continue;
            GroupItem item = (GroupItem) SyncService.INSTANCE.contacts.findContact (qId);
            Token eId = item == null ? null : ((ChannelContact) item).channelKey.getEnterpriseId ();
            if (eId == null) continue;

            DiskCacheChannelEvraLioIds.EvraLioIdsSnapshot snapshot =
                DiskCacheChannelEvraLioIds.fetchEvraLioIds (qId, (AtomicBoolean) null, false);
            if (snapshot == null) continue;

            for (Pair <Token, Long> pair : snapshot.evraLioTimes) {
                Token evraLioId = pair.first;

                EvraLioCentral evraLioCentral = SyncService.INSTANCE.evraLioCentral;

                // If the poll art has been deleted or if the link has been removed don't add to cache
                if (evraLioCentral.getEvraLio (evraLioId) != null && evraLioCentral.database.updateEnterprise (evraLioId, eId)) {
                    evraLioCentral.cache.setEnterprise (evraLioId, eId);
                }
            }
        }
    }

    /**
     * Despite the name, this resubscribes every enterprise token and requests a fresh self
     * contact, then resyncs every loaded facet.
     */
    public void unloadAll () {
        synchronized (this) {
            SyncService.INSTANCE.updateUiThreadFlag ();
            for (Token token : ((RosterFilter) ActivityLauncher.getPollTheme ((byte) 106)).getUsers ()) {
                if (!token.isTypeNine ()) continue;

                SyncChatHandler.subscribe (token);
                new EnterpriseSelfContactRequest (token).send ();
            }

            for (Map.Entry <Token, EnterpriseFacet> entry : enterprises.entrySet ()) {
                SyncChatHandler.subscribe (entry.getKey ());
                entry.getValue ().syncFacet ();
            }
        }
    }

    /**
     * If the removed facet was active, the selection is cleared so no removed facet stays active.
     */
    synchronized public void removeEnterprise (Token enterpriseId) {
        EnterpriseFacet app = enterprises.remove (enterpriseId);
        if (app != null && getActiveEnterprise () == app) {
            selectEnterprise (null);
        }
    }

    synchronized public void selectEnterprise (Token enterpriseId) {
        EnterpriseFacet newActiveApp = enterprises.get (enterpriseId);
        EnterpriseFacet currActiveApp = getActiveEnterprise ();

        // An unknown id yields null, which clears the active enterprise; when both are null
        // updateActive still re-saves a null token.
        if (currActiveApp == null || currActiveApp != newActiveApp) {
            updateActive (this, newActiveApp);
        }
    }

    synchronized public void clearEnterprises () {
        enterprises.clear ();
    }

    // ==================== Getters ====================

    synchronized public EnterpriseFacet getEnterprise (Token aId) {
        return enterprises.get (aId);
    }

    /**
     * Subscription and construction failures are logged and the enterprise is left out of the map
     * rather than thrown to the caller.
     */
    synchronized public void addEnterprise (ChatItem item) {
        SyncService.INSTANCE.updateUiThreadFlag ();
        if (item == null) return;

        Token enterpriseId = ((ContactEntry) item).contactId;

        try {
            SyncChatHandler.subscribe (enterpriseId);

            EnterpriseFacet facet = new EnterpriseFacet (this, enterpriseId, item);
            enterprises.put (enterpriseId, facet);
        } catch (Exception e) {
            AppLogger.logError (e, "Enterprise Id = " + enterpriseId + ", Enterprise Name = " + item.getName ());
        }
    }

    /**
     * Switching order matters: the token is saved and the field set before the wallpaper and
     * recent chats are rebuilt, and the recent chat reset happens before the removal task is
     * queued.
     */
    public static void updateActive (EnterpriseManager core, EnterpriseFacet newActiveApp) {
        Token newActiveAppId = newActiveApp == null ? null : ((ContactEntry) newActiveApp.account).contactId;
        // No change needed, but a null selection is re-saved so a stale stored token does not
        // survive.
        if (core.activeEnterprise == newActiveApp) {
            if (newActiveAppId == null) {
                ActivityLauncher.getPrefStore ().setActiveEnterprise (null);
            }

            return;
        }

        // store the active enterprise id
        ActivityLauncher.getPrefStore ().setActiveEnterprise (newActiveAppId);

        core.activeEnterprise = newActiveApp;

        // set the wallpaper
        SyncService.INSTANCE.wallpaperManager.applyPath (
            newActiveApp == null || newActiveApp.getFacetInfo () == null || newActiveApp.getFacetInfo ().wallpaper == null ? null
                : newActiveApp.getFacetInfo ().wallpaper.value);

        RecentChatCentral recentChatsCache = SyncService.INSTANCE.recentChatCentral;
        recentChatsCache.onReset ();

        // Loading is paused around queuing the removal task so it is not raced by a concurrent
        // load.
        SyncService.INSTANCE.loadTracker.broadcastFacetsRefresh ();
        TaskExecutor.execute ("setActiveEnterprise", new ChatRemoveTask (recentChatsCache, newActiveAppId), TaskExecutor.Priority.NORMAL);

        SyncService.INSTANCE.loadTracker.broadcastRecentsRefresh ();
        AndroidUtils.reportUserToCrashlytics ();

        // Runs later at high priority and reads the active facet again, which may differ from
        // newActiveApp if another switch happened meanwhile.
        TaskExecutor.execute ("setActiveEnterprise", new Runnable () {
            @Override
            public void run () {
                EnterpriseFacet activeFacet = SyncService.INSTANCE.enterpriseCentral.getFacet ();
                if (activeFacet != null)
                    activeFacet.syncFacet ();
            }
        }, TaskExecutor.Priority.HIGH);
    }
}
