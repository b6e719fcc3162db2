/*
 * Acts as the process-wide holder of the sync layer's components and provides static helpers that
 * post work onto TaskExecutor. init creates the components on INSTANCE, starts a background thread
 * that opens the disk caches and restores persisted usage data, and schedules a half-second
 * refresh loop. doLoad and onUiUnbind track UI binding and queue InitTask. reset tears state down
 * on the executor thread and can also reset every Module in getModules and close the disk caches.
 * Work posted through these helpers runs one task at a time on the executor's single thread, in
 * priority order.
 */
package app.sync2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;

import app.sync.request.RpcManager;
import app.conversation.filter.rule.FilterListener;
import app.conversation.filter.rule.FilterRule;
import app.storage.MediaFileStore;
import app.cache.store.DiskCaches;
import app.cache.store.CacheEntryRemover;
import app.cache.store.UsageCache;
import app.sticker.pack.StickerPackManager;
import app.location.LocationManager;
import app.sync.query.table.TableQueryFactory;
import app.sync.poll.vote.PollVoteIndexFactory;
import app.poll.PollVotesMatcher;
import app.enterprise.launch.UpdaterLauncher;
import app.enterprise.launch.BrowserLauncher;
import app.enterprise.launch.ContactLauncher;
import app.wallpaper.WallpaperManager;
import app.enterprise.EnterpriseCentral;
import app.enterprise.EnterpriseFacet;
import app.conversation.filter.VisibilityFacade;
import app.presence.state.TransferProgressCache;
import app.presence.state.BroadcastSender;
import app.presence.state.PresenceManager;
import app.presence.state.ProgressRegistry;
import app.presence.state.UpgradeMarker;
import app.gallery.album.AlbumLoader;
import app.cart.view.CatalogStore;
import app.notify.contact.ContactCentral;
import app.facet.db.FacetCentral;
import app.chat.store.DbMessageCentral;
import app.localdb.storage.LocalDbCentral;
import app.localdb.storage.LruStorage;
import app.localdb.storage.MulticastSettingCentral;
import app.localdb.storage.MuteConfigCentral;
import app.poll.db.DbPollCentral;
import app.recent.cache.RecentChatCentral;
import app.notify.badge.DbBadgeCentral;
import app.receipt.db.ReceiptCentral;
import evralio.cache.EvraLioCentral;
import app.chat.cursor.ContactCache;
import app.db.roster.RosterBlockedProfiles;
import app.db.roster.RosterBlockedPresence;
import app.db.roster.RosterSingleFacet;
import app.db.roster.RosterSingleGroup;
import app.db.roster.RosterGroupSingle;
import app.db.roster.RosterGroupChatFilter;
import app.db.roster.RosterSingleSingle;
import app.localdb.storage.ChatFlagCentral;
import app.contacts.ListStore;
import app.contacts.PhoneContacts;
import app.sound.SoundCentral;
import app.notification.NotificationCenter;
import app.sync.chat.SyncChatClient;
import app.sync.chat.SyncChatHandler;
import app.task.core.TaskCentral;
import app.sync.model.TableBridge;
import app.image.loader.BitmapLoader;
import app.emoji.TextLengthUtils;
import app.ui.AndroidUtils;
import app.ui.TimedWeakReference;
import app.ui.util.ActivityLauncher;
import app.util.FileUtils;
import app.util.Utils;
import app.binary.ByteReader;
import app.token.Token;
import app.sync.MessageRecord;
import app.lifecycle.ForegroundTracker;
import app.client.sync2.metrics.Metrics;
import contact.DataInput;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class SyncService implements FilterRule, FilterListener {

    /**
     * The lint warning is suppressed because this static singleton keeps whatever Context init()
     * is given in context for the life of the process.
     */
    @SuppressLint("StaticFieldLeak")
    public static final SyncService INSTANCE = new SyncService();
    /**
     * -1 marks that no load is in progress. doLoad stores the start time in milliseconds, and
     * isLoading treats any positive value as loading, so resetting it to -1 in onUiUnbind and
     * initialize lets the next doLoad queue InitTask again.
     */
    public volatile long loadStartTime = -1L;

    /**
     * Null until init runs, as are the other components below that have no initializer; those with
     * initializers, such as loadTracker, syncChatClient and phoneContacts, exist from
     * construction.
     */
    public Context context;
    /**
     * Volatile because the LruLoader thread and the reset task read it from threads other than the
     * one that ran init.
     */
    public volatile DiskCaches cacheManager;
    public RpcManager rpcManager;
    public MediaFileStore attachmentCache;
    public ContactCentral contacts;
    public FacetCentral facetCentral;
    public DbMessageCentral messages;
    public DbPollCentral dbPollCentral;
    public RecentChatCentral recentChatCentral;
    public DbBadgeCentral dbBadgeCentral;
    public ReceiptCentral receiptCentral;
    public EvraLioCentral evraLioCentral;
    public SoundCentral soundCentral;
    public NotificationCenter notificationCenter;
    public StickerPackManager stickerPackManager;
    public ContactCache contactCache;
    public LocationManager locationManager;
    public BroadcastSender loadTracker = new BroadcastSender();
    public TableQueryFactory tableQueryFactory;
    public PollVoteIndexFactory pollVoteIndexFactory;
    public PollVotesMatcher pollVotesMatcher;
    public UpdaterLauncher updaterLauncher;
    public BrowserLauncher browserLauncher;
    public ContactLauncher contactLauncher;
    public WallpaperManager wallpaperManager;
    public EnterpriseCentral enterpriseCentral;
    public VisibilityFacade visibilityFacade;
    public TransferProgressCache transferProgressCache;
    public AlbumLoader albumLoader;
    public CatalogStore catalogStore;
    public SyncChatClient syncChatClient = new SyncChatClient(new SyncChatHandler());
    public volatile boolean loaded;
    public LocalDbCentral localDbCentral;
    public LruStorage lruStorage;
    public MulticastSettingCentral multicastSettingCentral;
    public MuteConfigCentral muteConfigCentral;
    public RosterBlockedProfiles rosterBlockedProfiles;
    public RosterBlockedPresence rosterBlockedPresence;
    public RosterSingleFacet rosterSingleFacet;
    public RosterSingleGroup rosterSingleGroup;
    public RosterGroupSingle rosterGroupSingle;
    public RosterGroupChatFilter rosterGroupChatFilter;
    public RosterSingleSingle rosterSingleSingle;
    public ChatFlagCentral chatFlags;
    public PhoneContacts phoneContacts = new PhoneContacts();
    public ListStore listStore = new ListStore();
    public TaskCentral downloadQueue = new TaskCentral();
    public PresenceManager presenceManager = new PresenceManager();
    public ProgressRegistry progressRegistry = new ProgressRegistry();
    public UpgradeMarker upgradeMarker = new UpgradeMarker();
    /**
     * Set once under the class lock in initialize, so only the first call goes on to log in.
     */
    public volatile boolean initialized;

    public static void init(Context context) {
        // Stored first because getResources and dimenPx read it, so init must run before either of
        // them is called.
        INSTANCE.context = context;
        TableBridge.ensureInstance();
        INSTANCE.cacheManager = new DiskCaches();
        INSTANCE.rpcManager = new RpcManager();
        INSTANCE.attachmentCache = new MediaFileStore();
        INSTANCE.contacts = new ContactCentral();
        INSTANCE.facetCentral = new FacetCentral();
        INSTANCE.messages = new DbMessageCentral();
        INSTANCE.localDbCentral = new LocalDbCentral();
        INSTANCE.dbPollCentral = new DbPollCentral();
        INSTANCE.recentChatCentral = new RecentChatCentral();
        INSTANCE.dbBadgeCentral = new DbBadgeCentral();
        INSTANCE.receiptCentral = new ReceiptCentral();
        INSTANCE.evraLioCentral = new EvraLioCentral();
        INSTANCE.soundCentral = new SoundCentral();
        INSTANCE.notificationCenter = new NotificationCenter();
        INSTANCE.stickerPackManager = new StickerPackManager();
        INSTANCE.contactCache = new ContactCache();
        INSTANCE.locationManager = new LocationManager();
        INSTANCE.tableQueryFactory = new TableQueryFactory();
        INSTANCE.pollVoteIndexFactory = new PollVoteIndexFactory();
        INSTANCE.pollVotesMatcher = new PollVotesMatcher();
        INSTANCE.updaterLauncher = new UpdaterLauncher();
        INSTANCE.browserLauncher = new BrowserLauncher();
        INSTANCE.contactLauncher = new ContactLauncher();
        INSTANCE.wallpaperManager = new WallpaperManager();
        INSTANCE.enterpriseCentral = new EnterpriseCentral();
        // The service itself is passed twice, once as the FilterRule and once as the
        // FilterListener the facade consults.
        INSTANCE.visibilityFacade = new VisibilityFacade(INSTANCE, INSTANCE);
        INSTANCE.transferProgressCache = new TransferProgressCache();
        INSTANCE.albumLoader = new AlbumLoader();
        INSTANCE.catalogStore = CatalogStore.getInstance();
        INSTANCE.lruStorage = new LruStorage();
        INSTANCE.multicastSettingCentral = new MulticastSettingCentral();
        INSTANCE.muteConfigCentral = new MuteConfigCentral();
        INSTANCE.rosterBlockedProfiles = new RosterBlockedProfiles();
        INSTANCE.rosterBlockedPresence = new RosterBlockedPresence();
        INSTANCE.rosterSingleFacet = new RosterSingleFacet();
        INSTANCE.rosterSingleGroup = new RosterSingleGroup();
        INSTANCE.rosterSingleSingle = new RosterSingleSingle();
        INSTANCE.rosterGroupSingle = new RosterGroupSingle();
        INSTANCE.rosterGroupChatFilter = new RosterGroupChatFilter();
        INSTANCE.chatFlags = new ChatFlagCentral();
        TextLengthUtils.initialize();
        // Cache opening and the disk reads below run on a separate thread named LruLoader, so init
        // returns without waiting for that I/O.
        Runnable load = new Runnable() {
            @Override
            public void run() {
                BitmapLoader.clearCache();

                DiskCaches cacheManager = INSTANCE.cacheManager;
                // Only the default cache gets a CacheEntryRemover; the other open calls pass null
                // for that argument.
                cacheManager.defaultCache.open("stl", 200 * 1024, new CacheEntryRemover(cacheManager.defaultCache));
                cacheManager.channelPollCaches.open("sc", 2000000, null);
                cacheManager.phoneDirFileCache.initRoot("pds");
                cacheManager.followerCaches.open("ppbd", 16 * 1024, null);
                // One-time step: while the stored cacheProfileVersion is below 1, the follower
                // caches are closed and the version is set to 1, so later starts skip this block.
                if (ActivityLauncher.getPrefStore().getInt2("cacheProfileVersion") < 1) {
                    cacheManager.followerCaches.close();
                    ActivityLauncher.getPrefStore().putInt2("cacheProfileVersion", 1);
                }
                cacheManager.followersCounts.open("spi", 516288, null);
                cacheManager.channelStrings.open("fc", 8000, null);
                cacheManager.channelMetaCache.open("cm", 8000, null);
                cacheManager.completionCache.open("pbl", 200 * 1024, null);
                UsageCache usageCache = cacheManager.usageCache;
                usageCache.initRoot("mpl");
                // Restore the persisted usage records and their timestamps
                byte[] recordBytes = usageCache.readFile("Key");
                // A null or empty file means nothing was persisted. Otherwise the bytes are read
                // as consecutive packets, each turned into one MessageRecord, until the reader has
                // no bytes left.
                if (recordBytes != null && recordBytes.length != 0) {
                    DataInput input = ActivityLauncher.newReader(recordBytes);
                    while (true) {
                        // The same reader object advances on each pass, so the loop ends once
                        // every packet has been consumed.
                        ByteReader reader = (ByteReader) input;
                        if (!reader.hasRemaining()) {
                            break;
                        }
                        DataInput item = reader.readPacket();
                        MessageRecord record = new MessageRecord(item);
                        usageCache.entries.add(record);
                    }
                }
                // The "ps" file holds repeated pairs: a Token parsed from the stream followed by a
                // long, which is stored as that Token's timestamp.
                byte[] timeBytes = usageCache.readFile("ps");
                if (timeBytes != null && timeBytes.length != 0) {
                    DataInput input = ActivityLauncher.newReader(timeBytes);
                    while (true) {
                        ByteReader reader = (ByteReader) input;
                        if (!reader.hasRemaining()) {
                            break;
                        }
                        Token token = Token.parseToken(reader);
                        long time = reader.readLong();
                        usageCache.timestamps.put(token, time);
                    }
                }
                cacheManager.pollCache.open("pc", 10000000, null);
                cacheManager.byteCache.open("rc", 10000000, null);
                cacheManager.evraLioIdsCache.open("cd", 8000, null);
                cacheManager.channelStringCache.open("if", 5000000, null);
                // Listeners are told to refresh singles only after every cache is open and the
                // usage data is restored, and sticker packs load last.
                INSTANCE.loadTracker.broadcastSinglesRefresh();
                INSTANCE.stickerPackManager.loadPacks();
            }
        };

        AndroidUtils.startNamedThread("LruLoader", load);

        // count is touched only inside run, and every tick of run executes on the executor thread.
        final Runnable refresh = new Runnable() {
            public int count;

            @Override
            public void run() {
                ++count;
                // Runs on every tick. Each tick is scheduled 500 ms after the previous one
                // finished, so the spacing is 500 ms plus queueing and run time.
                INSTANCE.rpcManager.processPending();
                // True on ticks 1, 9, 17 and so on, so this block runs once every eight ticks, at
                // least four seconds apart. Downloads and resends happen only when
                // progressRegistry has entries.
                if (count % 8 == 1) {
                    if (INSTANCE.progressRegistry.hasEntries()) {
                        SyncCentral.downloadAttachments();
                        SyncCentral.sendUnsentMessages();
                    }
                    INSTANCE.evraLioCentral.flushTouched();
                }
            }
        };
        // The first tick fires after 500 ms. After each run, PeriodicTask reposts the same refresh
        // Runnable with the same tag and delay.
        postDelayed("SyncService.getInstance.postPeriodic", new PeriodicTask(refresh, "SyncService.getInstance.postPeriodic", 500L), 500L);
    }

    public static void initializeStatic() {
        INSTANCE.initialize();
    }

    /**
     * Requires init to have set context; before that, this call throws NullPointerException.
     */
    public static Resources getResources() {
        return INSTANCE.context.getResources();
    }

    /**
     * getDimension returns a float, which the cast truncates, so 12.7 px becomes 12.
     */
    public static int dimenPx(int resId) {
        return (int) getResources().getDimension(resId);
    }

    /**
     * The three post helpers differ only in Priority, which decides queue order; on the single
     * executor thread, a HIGH task queued later still runs before a LOW task that is waiting.
     */
    public static void postLow(String tag, Runnable runnable) {
        TaskExecutor.execute(tag, runnable, TaskExecutor.Priority.LOW);
    }

    public static void postNormal(String tag, Runnable runnable) {
        TaskExecutor.execute(tag, runnable, TaskExecutor.Priority.NORMAL);
    }

    public static void postHigh(String tag, Runnable runnable) {
        TaskExecutor.execute(tag, runnable, TaskExecutor.Priority.HIGH);
    }

    /**
     * The repost happens inside PeriodicTask.run, so the first run comes after periodTime and each
     * later run is scheduled periodTime after the previous one finished.
     */
    public static void postPeriodic(String tag, Runnable runnable, long periodTime) {
        postDelayed(tag, new PeriodicTask(runnable, tag, periodTime), periodTime);
    }

    /**
     * With no callback, the runnable is simply queued at HIGH. Otherwise the callback is held only
     * through a TimedWeakReference and handed to AndroidUtils.postWeakRunnable after the runnable
     * returns; if the runnable throws, the callback is never posted.
     */
    public static void postWithCallback(final String tag, final Runnable runnable, Runnable callback) {
        if (callback == null) {
            TaskExecutor.execute(tag, runnable, TaskExecutor.Priority.HIGH);
        } else {
            final WeakReference<Runnable> weakCallback = new TimedWeakReference<>(callback);
            TaskExecutor.execute(tag, new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                    AndroidUtils.postWeakRunnable(weakCallback);
                }
            }, TaskExecutor.Priority.HIGH);
        }
    }

    /**
     * The delay is counted by AndroidUtils.mainHandler. When it expires, the wrapper only queues
     * the runnable on the executor at HIGH, so the runnable itself executes on the executor
     * thread.
     */
    public static void postDelayed(final String tag, final Runnable runnable, long delay) {
        Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                SyncService.postHigh(tag, runnable);
            }
        };
        AndroidUtils.mainHandler.postDelayed(wrapper, delay);
    }

    /**
     * Runs inline when the caller is already on a ServiceThread, so it does not wait behind the
     * queue on the single executor thread; from any other thread it is queued at NORMAL.
     */
    public static void runOrPostNormal(String tag, Runnable runnable) {
        if (TaskExecutor.isServiceThread()) {
            runnable.run();
        } else {
            TaskExecutor.execute(tag, runnable, TaskExecutor.Priority.NORMAL);
        }
    }

    /**
     * Fails Utils.assertTrue unless the caller is on a TaskExecutor ServiceThread.
     */
    public static void updateUiThreadFlag() {
        boolean gotServiceThread = TaskExecutor.isServiceThread();
        Utils.assertTrue(gotServiceThread);
    }

    public static boolean isLoading() {
        return INSTANCE.loadStartTime > 0L;
    }

    /**
     * Only the first call gets past the class-level lock, and later calls return at once. After
     * that, it clears loadStartTime and starts login only when ActivityLauncher reports the
     * session ready.
     */
    public void initialize() {
        synchronized (SyncService.class) {
            if (this.initialized) {
                return;
            }
            this.initialized = true;
        }

        this.loadStartTime = -1L;

        if (ActivityLauncher.isSessionReady()) {
            this.login();
        }
    }

    /**
     * Queues a task that calls reset, which queues another task, so the teardown runs two hops
     * later on the executor; preserveCaches is true, so modules and disk caches are kept.
     */
    public void onDestroy() {
        TaskExecutor.execute("SyncService.onDestroy", new Runnable() {
            @Override
            public void run() {
                SyncService.this.reset(true, false);
            }
        }, TaskExecutor.Priority.HIGH);
    }

    /**
     * Only the 0-to-1 transition of the foreground count sends message 1 and records the
     * elapsed-realtime stamp, so nested binds do not fire it again.
     */
    public void doLoad() {
        ForegroundTracker tracker = ForegroundTracker.Holder.INSTANCE;
        if (tracker.count.getAndIncrement() == 0) {
            tracker.handler.sendEmptyMessage(1);
            tracker.lastTime = SystemClock.elapsedRealtime();
        }
        // InitTask is queued only when no load is in progress, but the location refresh, network
        // connect and processOnline below run on every call.
        if (!isLoading()) {
            this.loadStartTime = System.currentTimeMillis();
            TaskExecutor.execute("SyncService.doLoad", new InitTask(this), TaskExecutor.Priority.HIGH);
        }
        INSTANCE.locationManager.refreshLocation();
        SyncCentral.connectNetwork(0L);
        INSTANCE.syncChatClient.processOnline();
    }

    public void onUiUnbind() {
        ForegroundTracker tracker = ForegroundTracker.Holder.INSTANCE;
        // Message 2 is sent only when the count drops back to 0, mirroring the transition check in
        // doLoad.
        if (tracker.count.decrementAndGet() == 0) {
            tracker.handler.sendEmptyMessage(2);
        }
        this.loadStartTime = -1L;
        // Going offline, scheduling the LRU flush and stopping location updates all run later on
        // the executor, not on the calling thread.
        TaskExecutor.execute("SyncService.onUIUnbind", new Runnable() {
            @Override
            public void run() {
                INSTANCE.syncChatClient.processOffline();
                INSTANCE.lruStorage.scheduleFlush();
                INSTANCE.locationManager.removeLocationUpdates();
            }
        }, TaskExecutor.Priority.HIGH);
    }

    public Token getCurrentUser() {
        return ActivityLauncher.getPrefStore().getActiveEnterprise();
    }

    /**
     * Both tasks are queued at HIGH, so on the single executor thread the store task runs before
     * InitTask, which was queued after it.
     */
    public void login() {
        TaskExecutor.execute("SyncService.login", new Runnable() {
            @Override
            public void run() {
                // The return values are discarded, so only the getters' side effects matter here.
                ActivityLauncher.getFavoriteCache();
                ActivityLauncher.getPollStore();
                ActivityLauncher.getPrefStore();
            }
        }, TaskExecutor.Priority.HIGH);
        TaskExecutor.execute("SyncService.doLoad", new InitTask(this), TaskExecutor.Priority.HIGH);
    }

    public void onTrimMemory(int level) {
        // 80 is Android's TRIM_MEMORY_COMPLETE level; only at that level is the in-memory message
        // cache cleared, and lower levels leave it intact.
        if (level == 80) {
            INSTANCE.messages.cache.clearAll();
        }
    }

    public EnterpriseFacet getStore() {
        return INSTANCE.enterpriseCentral.getFacet();
    }

    /**
     * The work runs asynchronously on the executor, so callers return before anything is cleared.
     * downloadQueue is reset both first and last, so tasks added in between are dropped too.
     */
    public void reset(final boolean preserveCaches, final boolean clearFiles) {
        TaskExecutor.execute("SyncService.reset", new Runnable() {
            @Override
            public void run() {
                SyncService.this.downloadQueue.reset();
                SyncService.this.rpcManager.clear();
                SyncService.this.tableQueryFactory.reset();
                SyncService.this.pollVoteIndexFactory.reset();
                SyncService.this.pollVotesMatcher.reset();
                SyncService.this.updaterLauncher.reset();
                SyncService.this.browserLauncher.reset();
                SyncService.this.wallpaperManager.drawable = null;
                INSTANCE.syncChatClient.disconnect();
                SyncService.this.presenceManager.resetPresence();
                SyncService.this.progressRegistry.progressByKey.clear();
                SyncService.this.transferProgressCache.clearProgress();
                // Every metric registry is cleared on each reset, whatever the two flags say.
                Metrics.timeMetrics.clear();
                Metrics.countMetrics.clear();
                Metrics.rpcMetrics.clear();
                Metrics.httpMetrics.clear();
                Metrics.downloadMetrics.clear();
                Metrics.uploadMetrics.clear();
                Metrics.taskTimers.clear();
                Metrics.loaderMetrics.clear();
                Metrics.postLoaderMetrics.clear();
                Metrics.resetMetrics.clear();
                Metrics.networkMetrics.clear();
                // preserveCaches false is the full teardown: each Module resets in getModules
                // order, the contact caches are cleared, and the disk caches are closed.
                if (!preserveCaches) {
                    for (Module module : SyncService.this.getModules()) {
                        module.reset();
                    }
                    SyncService.this.contactCache.clear();
                    SyncService.this.phoneContacts.clearCache();
                    DiskCaches cacheManager = SyncService.this.cacheManager;
                    // cacheManager is null before init, and this check skips the close calls in
                    // that case.
                    if (cacheManager != null) {
                        cacheManager.defaultCache.close();
                        cacheManager.channelPollCaches.close();
                        // The two root-based caches are not closed; instead their files are
                        // removed with deleteWithSuffix and a null suffix.
                        FileUtils.deleteWithSuffix(cacheManager.phoneDirFileCache.root, (String) null);
                        cacheManager.followerCaches.close();
                        cacheManager.followersCounts.close();
                        cacheManager.channelStrings.close();
                        cacheManager.channelMetaCache.close();
                        cacheManager.completionCache.close();
                        FileUtils.deleteWithSuffix(cacheManager.usageCache.root, (String) null);
                        cacheManager.pollCache.close();
                        cacheManager.byteCache.close();
                        cacheManager.evraLioIdsCache.close();
                        cacheManager.channelStringCache.close();
                    }
                    SyncService.this.loaded = false;
                    ActivityLauncher.clearCaches();
                }
                // clearFiles additionally resets the attachment disk store and sets the badge
                // count to 0 through AndroidUtils.
                if (clearFiles) {
                    SyncService.this.attachmentCache.resetDiskCentral();
                    AndroidUtils.updateBadgeCount(0);
                }
                SyncService.this.downloadQueue.reset();
                BitmapLoader.clearCache();
            }
        }, TaskExecutor.Priority.HIGH);
    }

    /**
     * Builds a new list on each call in a fixed order, which reset follows when it resets the
     * modules; before init every entry is null.
     */
    public final List<Module> getModules() {
        List<Module> list = new LinkedList<>();
        list.add(contacts);
        list.add(facetCentral);
        list.add(localDbCentral);
        list.add(rosterBlockedPresence);
        list.add(rosterBlockedProfiles);
        list.add(rosterSingleFacet);
        list.add(rosterSingleGroup);
        list.add(rosterSingleSingle);
        list.add(rosterGroupSingle);
        list.add(rosterGroupChatFilter);
        list.add(chatFlags);
        list.add(lruStorage);
        list.add(multicastSettingCentral);
        list.add(muteConfigCentral);
        list.add(notificationCenter);
        list.add(dbPollCentral);
        list.add(evraLioCentral);
        list.add(messages);
        list.add(enterpriseCentral);
        list.add(recentChatCentral);
        list.add(dbBadgeCentral);
        list.add(receiptCentral);

        return list;
    }
}
