/*
 * Downloads a contact's profile photo into the file held by the task key, unless that file already
 * exists, then enqueues a RefreshContactsTask that drops the contact's progress record and
 * broadcasts a contact refresh. On a failed download, a non-silent task removes its progress
 * record and broadcasts the failure, and a FileNotFoundException marks the file blocked in the
 * follower cache. Every RefreshContactsTask shares one key, so TaskCentral.enqueue merges the
 * contacts of later ones into a pending one instead of running them separately. onDownloaded does
 * nothing here and is a hook for subclasses.
 */
package app.sync.task2;

import app.cache.store.DiskCaches;
import app.endpoint.Endpoints;
import app.endpoint.HostPort;
import app.sync.model.SyncConstants;
import app.sync.transfer.FileDownloader;
import app.sync2.SyncService;
import app.task.core.MergeableTask;
import app.task.core.NetworkTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.token.Token;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ProfilePhotoDownloadTask extends Task implements NetworkTask {

    /** The contact */
    public Token contact;

    /** The silent download flag */
    public final boolean silent;

    /**
     * Ctor
     * @param file The file to download
     * @param silent If download should be silent
     */
    public ProfilePhotoDownloadTask(Token contact, File file, boolean silent) {
        // The key carries the target file, which doWork reads back through key.getFile(); two
        // tasks for the same path share a key, so TaskCentral.enqueue keeps only the first while
        // it is pending.
        super(TaskPriority.LOW, new TaskKey("ProfileDownload", file));
        this.contact = contact;
        this.silent = silent;
    }

    /** {@inheritDoc} */
    public void doWork() {

        File file = key.getFile();
        // An existing file skips the network but still triggers onDownloaded and the contact
        // refresh.
        if (file.exists()) {
            onDownloaded();

            RefreshContactsTask task = new RefreshContactsTask(contact);
            SyncService.INSTANCE.downloadQueue.enqueue(task);

        } else {

            if (!silent) {
                // The key must match the one RefreshContactsTask removes, contact string plus
                // "profile".
                String progressKey = contact.toString() + "profile";
                SyncService.INSTANCE.progressRegistry.getOrCreate(progressKey);
            }

            // The chosen folder is both the server path prefix and the category later passed to
            // markBlocked.
            String appType = SyncConstants.pickFolder(file.getName(), silent);
            String fileName = file.getName();
            HostPort hostPort = Endpoints.endpointFor(appType, fileName, true).endpoint;
            FileDownloader downloader = new FileDownloader(
                appType + "/" + fileName,
                file,
                appType,
                fileName,
                -1,
                null
            );
            String status = downloader.fetch(hostPort.host, hostPort.port);
            // Any status other than "success" takes the failure branch.
            if (status.equals("success")) {
                onDownloaded();

                RefreshContactsTask task = new RefreshContactsTask(contact);
                SyncService.INSTANCE.downloadQueue.enqueue(task);

            } else {
                if (!silent) {
                    SyncService.INSTANCE.progressRegistry
                        .remove(contact.toString() + "profile");

                    SyncService.INSTANCE.loadTracker.broadcastProfilePhotoDownloadFailed(contact);
                }

                // Evict the profile image key if such is missing
                Throwable error = downloader.error;
                // Only a missing remote file marks the name blocked; other errors leave the cache
                // untouched.
                if (error instanceof FileNotFoundException) {
                    DiskCaches cacheManager = SyncService.INSTANCE.cacheManager;
                    if (cacheManager != null) {
                        cacheManager.followerCaches.markBlocked(appType, fileName);
                    }
                }
            }
        }

        // Reached on every path that returns normally, success or failure.
        removeFromQueue();
    }

    /** {@inheritDoc} */
    public String getTaskName() {
        return "TaskProfilePhotoDownload";
    }

    /**
     * Called once the profile photo is available
     */
    public void onDownloaded() {
    }

    /**
     * Merges RefreshContactsTask commands
     */
    public static class RefreshContactsTask extends MergeableTask {

        /** The contacts to refresh */
        public Set<Token> contacts =
            Collections.synchronizedSet(new LinkedHashSet<Token>(1));

        /**
         * Ctor
         * @param contact The contact for which to refresh
         */
        public RefreshContactsTask(Token contact) {
            // The fixed kind and key make all instances collide in TaskCentral, which is what
            // makes merging happen.
            super(TaskPriority.NORMAL, new TaskKey("FireRefreshContacts", "Regular"));
            // LinkedHashSet keeps insertion order and drops a contact added twice.
            contacts.add(contact);
        }

        /** {@inheritDoc} */
        public void merge(Task other) {
            if (other instanceof RefreshContactsTask) {
                // Iterating a synchronized set needs a manual lock, so merge and doWork lock the
                // same set to avoid adding while iterating.
                synchronized (contacts) {
                    RefreshContactsTask task = (RefreshContactsTask) other;
                    contacts.addAll(task.contacts);
                }
            }
        }

        /** {@inheritDoc} */
        public void doWork() {
            // Once the posted removal runs, a new RefreshContactsTask is stored as a fresh task
            // instead of merging into this one.
            removeFromQueue();
            synchronized (contacts) {
                for (Token contact : contacts) {

                    // Remove the progress record
                    String profileKey = contact.toString() + "profile";
                    SyncService.INSTANCE.progressRegistry.remove(profileKey);

                    // Notify the token id progress
                    SyncService.INSTANCE.loadTracker.broadcastContactRefresh(contact);
                }
            }
        }

        /** {@inheritDoc} */
        public String getTaskName() {
            return "TaskFireRefreshContacts";
        }
    }
}
