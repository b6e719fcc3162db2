package app.sync2;

import android.app.ActivityManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import app.sync.model.Connectable;
import app.sync.model.SyncConstants;
import app.sync.chat.ProbeManager;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;
import app.util.TextBuilder;
import app.notify.contact.ContactCentral;
import app.notify.contact.ContactRegistry;
import app.facet.db.FacetCentral;
import app.facet.db.FacetStore;
import evralio.cache.EvraLioCentral;
import evralio.cache.EvraLioCache;
import app.poll.db.DbPollCentral;
import app.poll.vote.PollState;
import app.receipt.db.ReceiptDbHelper;
import app.recent.cache.RecentChatCentral;
import app.util.StringUtils;
import app.client.sync2.metrics.Metrics;

import java.util.LinkedList;
import java.util.List;

/**
 * Builds the whole report on the calling thread; database-backed sections are included only when
 * the connectable reports connected.
 */
public final class DebugReportTask implements Runnable {

    // Collects diagnostic state of the app's stores and caches and hands it to the connectable

    public final Connectable connectable;

    public DebugReportTask(Connectable conn) {
        connectable = conn;
    }

    public void run() {
        TextBuilder result = new TextBuilder();
        result.appendEscaped("SyncApp Debug Report");
        StringBuilder build = new StringBuilder();
        ActivityLauncher.appendDeviceInfo(build, "\n");
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        SyncService app = SyncService.INSTANCE;
        ActivityManager mgr = (ActivityManager) app.context.getSystemService(Context.ACTIVITY_SERVICE);
        mgr.getMemoryInfo(info);
        // Bytes divided by 1,048,576 give whole MB; 3,221,225,472 bytes show as 3072 MB.
        build.append("Device Avail RAM = ").append(info.availMem / 1048576L).append(" MB");
        build.append("\n");
        // totalMem exists only from Jelly Bean on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            build.append("Device Total RAM = ").append(info.totalMem / 1048576L).append(" MB");
            build.append("\n");
        }
        StringUtils.appendColumn(build, "\n", "App Version = ", "release, 526, 2019.11.13", "\n");
        build.append("Device Report Time = ").append(DateUtils2.formatDateTime(System.currentTimeMillis()));
        build.append("\n");
        if (ActivityLauncher.getPrefStore().getBoolean2("PrefSendDebugReport")) {
            build.append("Requested Report = ").append(true);
            build.append("\n");
        }
        String block = build.toString();
        result.builder.append(block);
        ActivityLauncher.getFavoriteCache().dump(result);
        ActivityLauncher.getPollStore().dump(result);
        ActivityLauncher.getPrefStore().dump(result);
        app.locationManager.dump(result);

        ContactCentral con = app.contacts;
        ContactRegistry reg0 = con.registry;
        List<String> names = new LinkedList<>();
        names.add("RowId");
        names.add("UpdateTime");
        names.add("Name");
        names.add("PhotoId");
        names.add("Status");
        names.add("ObjFacet");
        names.add("Union");
        reg0.writeTable(result, "ContactCache", names);
        con.updater.dumpContacts(result);
        if (connectable.isConnected()) {
            DbPollCentral more0 = app.dbPollCentral;
            more0.cache.dumpTo(result, "PollCache", PollState.fieldNames());
            more0.store.dump(result);

            app.messages.store.exportMessages(result);
            ReceiptDbHelper xdb = app.receiptCentral.dbHelper;
            SQLiteDatabase xdb0 = xdb.getReadableDatabase();
            // The readable database is closed even if the dump throws.
            try {
                xdb.table.dumpTable(xdb0, result);
            } finally {
                xdb0.close();
            }
            RecentChatCentral rec0 = app.recentChatCentral;
            rec0.recentCache.dump(result);
            rec0.messageCache.dump(result, "FavoritePollCache", PollState.fieldNames());
        } else {
            AppLogger.logInfo("DebugReport: database sections skipped, not connected");
        }
        FacetCentral cen0 = app.facetCentral;
        FacetStore store2 = cen0.facetStore;
        List<String> facetNames = new LinkedList<>();
        facetNames.add("RowId");
        facetNames.add("UpdateTime");
        facetNames.add("Name");
        facetNames.add("PhotoId");
        facetNames.add("Status");
        facetNames.add("CreatedBy");
        facetNames.add("CreationDate");
        facetNames.add("AdminId");
        facetNames.add("FacetPath");
        facetNames.add("ObjFacet");
        facetNames.add("location");
        store2.dumpTo(result, "FacetCache", facetNames);
        cen0.facetDb.dumpRoster(result);

        EvraLioCentral cen1 = app.evraLioCentral;
        EvraLioCache cache3 = cen1.cache;
        List<String> names2 = new LinkedList<>();
        names2.add("RowId");
        names2.add("EvraLioName");
        names2.add("EvraLioId");
        names2.add("SearchKey");
        names2.add("UpdateTime");
        names2.add("EnterpriseId");
        cache3.dumpTo(result, "EvraLioCache", names2);
        cen1.database.dumpTo(result);

        app.localDbCentral.db.dumpTable(result);

        ProbeManager man0 = app.syncChatClient.handler.connectionState;
        result.appendEscaped("HttpChatState => Hash = " + man0.hashCode());
        result.builder.append("ContactSubs = ");
        String out0 = man0.connectedSet.toString();
        result.builder.append(out0);
        result.builder.append("\n");
        result.builder.append("OnlineSubs = ");
        String out1 = man0.pendingSet.toString();
        result.builder.append(out1);
        result.builder.append("\n");
        result.builder.append("PollDataSubs = ");
        String out2 = man0.retrySet.toString();
        result.builder.append(out2);
        result.builder.append("\n");
        result.builder.append("PollChatSubs = ");
        String out3 = man0.failedSet.toString();
        result.builder.append(out3);
        result.builder.append("\n");
        result.builder.append("DownloadPolls = ");
        String out4 = man0.blockedSet.toString();
        result.builder.append(out4);
        result.builder.append("\n");

        app.progressRegistry.describeProgress(result);

        app.downloadQueue.dumpTo(result);

        app.notificationCenter.dumpState(result);

        result.appendEscaped("PresenceCentral");
        result.append("Online = ").append(app.presenceManager.onlineContacts).append("\n");
        result.append("LastSeen = ").append(app.presenceManager.lastSeen).append("\n");

        Metrics.dumpMetrics(result);
        if (connectable.isConnected()) {
            app.cacheManager.phoneDirFileCache.writeDebugReport(result);

            app.attachmentCache.dumpDiagnostics(result);
        } else {
            AppLogger.logInfo("DebugReport: database sections skipped, not connected");
        }
        // Hands the finished report to the connectable, which decides what to do with it.
        connectable.addListener(result);
    }

}
