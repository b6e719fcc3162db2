package app.notification;

import app.sync2.SyncService;

import com.lorvalix.service.notification.FbMessagingService;

/**
 * Runnable that releases one wakeup and refreshes unread counts when no wakeups remain; the
 * constructor argument is not kept.
 */
public class UnreadDecrementTask implements Runnable {

    public UnreadDecrementTask(FbMessagingService service) {}

    @Override
    public void run() {
        // The shared counter is decremented before being read, so only the last outstanding task
        // sees zero and triggers the refresh.
        FbMessagingService.wakeupCounter.decrementAndGet();
        // Only refresh once the counter is back to zero and not loading
        if (FbMessagingService.wakeupCounter.get() == 0 && !SyncService.isLoading()) {
            SyncService.INSTANCE.dbBadgeCentral.refresh();
        }
    }
}
