/*
 * Keeps the backend's view of the local phone directory in step with the phone's contacts. In
 * query mode it loads the phone numbers and asks the contacts store whether the set of app
 * contacts changed. If so, it records the change as a new reference entry in the phone-directory
 * cache and sends a refresh request carrying the current reference and a hash of its contents. In
 * merge mode it only drops a cache entry and reports completion. Both modes end by removing the
 * task from the queue.
 */
package app.task.send;

import app.cache.store.PhoneDirFileCache;
import app.contacts.ContactDiff;
import app.contacts.ContactUtils;
import app.contacts.SsdPrefs;
import app.model.ref.Version;
import app.sync.request.RefreshPhoneDirRequest;
import app.sync.request.RpcManager;
import app.sync2.SyncService;
import app.task.core.ForegroundTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.Utils;
import contact.ListSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * Collects the local phone contacts and sends the changed phone directory to the backend.
 */
public class PhoneDirQueryTask extends Task implements ForegroundTask {

    /**
     * QUERY_PHONE_NO is the default mode; only the two-argument constructor selects MERGE_DELTA.
     */
    public enum SyncMode {
        QUERY_PHONE_NO,
        MERGE_DELTA
    }

    public boolean isManual;
    public SyncMode mode = SyncMode.QUERY_PHONE_NO;
    /**
     * Used only in MERGE_DELTA mode, as the key of the cache entry to remove.
     */
    public String deltaToken;

    public static String lastPhoneHash;

    public PhoneDirQueryTask(boolean isManual) {
        // Both constructors use the same task key, so a query and a merge share one identity in
        // the queue.
        super(TaskPriority.LOW, new TaskKey("Query", "PhoneNumbers"));
        this.isManual = isManual;
    }

    public PhoneDirQueryTask(boolean isManual, String token) {
        super(TaskPriority.LOW, new TaskKey("Query", "PhoneNumbers"));
        this.mode = SyncMode.MERGE_DELTA;
        this.isManual = isManual;
        this.deltaToken = token;
    }

    @Override
    public void doWork() {
        try {
            if (this.mode == SyncMode.MERGE_DELTA) {
                SyncService.INSTANCE.cacheManager.phoneDirFileCache.removeEntry(deltaToken);
                SyncService.INSTANCE.loadTracker.broadcastLocalPhoneDirComplete(this.isManual ? 1 : 0);
            } else if (this.mode == SyncMode.QUERY_PHONE_NO) {
                // Without the contacts permission, the stored phone contacts are cleared and
                // completion is reported with 0, whatever isManual is.
                if (ActivityLauncher.checkPermissions(1027)) {
                    // Collect the possible local phone numbers
                    Map<Version, String> phoneNos = ContactUtils.loadPhoneContacts();
                    // See if we should sync the directory with the backend.
                    SsdPrefs prefs = new SsdPrefs();
                    // True when the current reference id differs from the static lastPhoneHash;
                    // together with isManual it is passed to resolveContacts below.
                    boolean ssdFlag = !Utils.equalsSafe(prefs.ssdFirst, lastPhoneHash);
                    Set<Version> foundAppContacts = SyncService.INSTANCE.phoneContacts.resolveContacts(phoneNos,
                      (this.isManual || ssdFlag)
                    );
                    // A null result means the app contacts did not change.
                    if (null != foundAppContacts) {
                        // Contacts changed: merge them and send the delta to the backend.
                        SyncService.INSTANCE.loadTracker.broadcastSinglesRefresh();
                        mergeContacts(foundAppContacts, prefs);
                        String ssdRef;
                        // The stored preference is a serialized list whose first item is taken as
                        // the reference id. The next two items are read and discarded. With no
                        // stored value the reference is null.
                        String val = ActivityLauncher.getPrefStore().getString2("PrefPhoneSsd");
                        if (null != val) {
                            Iterator<String> iterator = ListSerializer.parseIterator(val);
                            ssdRef = iterator.next();
                            iterator.next();
                            Boolean.parseBoolean(iterator.next());
                        } else {
                            ssdRef = null;
                        }
                        // Build the md5 hash to the delta references.
                        String deltaHash = buildPhoneHash(ssdRef);
                        RefreshPhoneDirRequest deltaRequest = new RefreshPhoneDirRequest(RpcManager.allocateId(),
                          this.isManual, ssdRef, deltaHash);
                        // In this branch no completion broadcast is sent here, unlike the
                        // unchanged and merge branches.
                        deltaRequest.send();
                    } else {
                        // App contacts not changed. Send a status if adhoc.
                        SyncService.INSTANCE.loadTracker.broadcastLocalPhoneDirComplete(this.isManual ? 1 : 0);
                    }
                } else {
                    // Permission not granted. Clear the stored phone contacts.
                    SyncService.INSTANCE.phoneContacts.clearCache();
                    SyncService.INSTANCE.loadTracker.broadcastLocalPhoneDirComplete(0);
                }
            }
        } catch (Exception e) {
            // Any exception is logged with the current mode. The finally block still removes the
            // task, so a failure never leaves it queued.
            AppLogger.logError(e, "TaskSyncLocalPhoneDir failed : " + this.mode.toString());
        } finally {
            removeFromQueue();
        }
    }

    /**
     * Sorting makes the hash depend only on which references are stored, not on their order in the
     * cache. The builder is presized at 50 characters per reference; for example, 3 references
     * give a capacity of 150.
     */
    public final String buildPhoneHash(String firstSsd) {
        final PhoneDirFileCache phoneCache = SyncService.INSTANCE.cacheManager.phoneDirFileCache;
        ArrayList<Version> stamps = new ArrayList<>(phoneCache.getReferences(firstSsd));
        Collections.sort(stamps);
        // Concatenate the sorted references and hash them
        int ssdHashSize = (stamps.size() * 50);
        StringBuilder sb = (ssdHashSize > 0 ? new StringBuilder(ssdHashSize) : new StringBuilder());
        for (Version stamp : stamps) {
            sb.append(stamp.toString());
        }
        return Utils.md5(sb.toString());
    }

    /**
     * Keeps three values in the prefs: the current reference id (ssdFirst), the previous one
     * (ssdSecond), and a flag that is false only while a new entry is being written. Prefs are
     * saved with the flag false before saveEntry and again with it true after. A run that stops in
     * between therefore leaves a state the else branch can roll back.
     */
    public final void mergeContacts(Set<Version> foundAppContacts, SsdPrefs prefs) {

        final PhoneDirFileCache phoneCache = SyncService.INSTANCE.cacheManager.phoneDirFileCache;

        // First time means no reference ids and the flag clear. The first entry stores every found
        // contact as the change, with no previous reference.
        boolean isFirstTime = (prefs.ssdFirst == null && prefs.ssdSecond == null && !prefs.ssdFlag);

        if (isFirstTime) {
            prefs.ssdSecond = null;
            prefs.ssdFirst = AndroidUtils.generateRandomId();
            prefs.ssdFlag = false;
            prefs.save();
            phoneCache.saveEntry(new ContactDiff(prefs.ssdFirst, prefs.ssdSecond, foundAppContacts, null));
            prefs.ssdFlag = true;
            prefs.save();
        } else if (prefs.ssdFlag) {
            // Compare with the stored references and calculate the diff
            List<Set<Version>> deltas = Version.diff(
              foundAppContacts, phoneCache.getReferences(prefs.ssdFirst)
            );
            // The first set returned by diff holds the new entry's inserts and the second its
            // deletes, as passed to ContactDiff below. A null in both means nothing changed, so no
            // new reference is created.
            boolean hasDiffs = (null != deltas.get(0) || null != deltas.get(1));
            if (hasDiffs) {
                // Keep the current reference as the previous one
                prefs.ssdSecond = prefs.ssdFirst;
                prefs.ssdFirst = AndroidUtils.generateRandomId();
                prefs.ssdFlag = false;
                prefs.save();
                phoneCache.saveEntry(new ContactDiff(prefs.ssdFirst, prefs.ssdSecond, deltas.get(0), deltas.get(1)));
                prefs.ssdSecond = null;
                prefs.ssdFlag = true;
                prefs.save();
            }

        } else {
            // An interrupted write left the flag false: the half-written entry for ssdFirst is
            // deleted and the previous reference restored. Since the flag is now true, the retry
            // below takes the diff branch, so the recursion goes one level deep.
            phoneCache.deleteFile(prefs.ssdFirst);
            prefs.ssdFlag = true;
            prefs.ssdFirst = prefs.ssdSecond;
            prefs.ssdSecond = null;
            prefs.save();
            // Retry the merge with the restored reference.
            mergeContacts(foundAppContacts, prefs);
        }

    }

    @Override
    public String getTaskName() {
        return "TaskSyncLocalPhoneDir";
    }

}
