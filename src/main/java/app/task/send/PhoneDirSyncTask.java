/*
 * Sends phone-directory changes stored in the cache to the backend. It reads the current reference
 * id from the stored preference and merges the cache entries between that reference and the given
 * storage key into one diff. It then sends a sync RPC with the inserted and deleted contacts, or
 * only reports completion when there is nothing to send. The task is removed from the queue on
 * every path.
 */
package app.task.send;

import app.cache.store.PhoneDirFileCache;
import app.contacts.ContactDiff;
import app.model.ref.Version;
import app.sync.request.RpcManager;
import app.sync.request.SyncPhoneDirRpc;
import app.sync2.SyncService;
import app.task.core.ForegroundTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import contact.ListSerializer;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/***
 * Sends the stored phone directory changes to the backend.
 */
public class PhoneDirSyncTask extends Task implements ForegroundTask {

    /**
     * Forwarded to the RPC and to the completion broadcast, where true becomes 1 and false 0.
     */
    public final boolean notifyFlag;
    /**
     * The cache key the stored changes are merged up to; it is also sent with the RPC.
     */
    public final String storageKey;

    public PhoneDirSyncTask(boolean notifyFlag, String storageKey) {
        super(TaskPriority.LOW, new TaskKey("Sync", "PhoneDir"));
        this.storageKey = storageKey;
        this.notifyFlag = notifyFlag;
    }

    @Override
    public void doWork() {
        try {
            String ssdRef;
            // Same stored preference format as in PhoneDirQueryTask: the first item is the
            // reference id, the next two are read and discarded.
            String val = ActivityLauncher.getPrefStore().getString2("PrefPhoneSsd");
            if (null != val) {
                Iterator<String> iterator = ListSerializer.parseIterator(val);
                ssdRef = iterator.next();
                iterator.next();
                Boolean.parseBoolean(iterator.next());
            } else {
                ssdRef = null;
            }
            // Collect the changes stored for the current reference.
            final PhoneDirFileCache cacheStore = SyncService.INSTANCE.cacheManager.phoneDirFileCache;
            final ContactDiff result;
            Set<Version> unreferencedPhones = new LinkedHashSet<>();
            Set<Version> referencedPhones = new LinkedHashSet<>();
            // A null merge result leaves both sets empty, which takes the completion branch below.
            result = cacheStore.mergeEntry(ssdRef, this.storageKey);
            if (null != result) {
                // Inserts are sent as the unreferenced set and deletes as the referenced set. The
                // linked sets keep the order the diff returned.
                unreferencedPhones.addAll(result.inserts);
                referencedPhones.addAll(result.deletes);
            }
            // Only when both sets are empty is the request skipped; a single insert or delete is
            // enough to send it.
            if (unreferencedPhones.isEmpty() && referencedPhones.isEmpty()) {
                // No app contacts to refresh. Send a status update if adhoc.
                SyncService.INSTANCE.loadTracker.broadcastLocalPhoneDirComplete(this.notifyFlag ? 1 : 0);
            } else {
                SyncPhoneDirRpc rpc = new SyncPhoneDirRpc(RpcManager.allocateId(),
                  this.notifyFlag, this.storageKey, ssdRef, unreferencedPhones, referencedPhones);
                rpc.send();
            }
        } catch (Exception e) {
            AppLogger.logError(e, "TaskSyncRemotePhoneDir failed");
        } finally {
            removeFromQueue();
        }
    }

    @Override
    public String getTaskName() {
        return "TaskSyncRemotePhoneDir";
    }

}
