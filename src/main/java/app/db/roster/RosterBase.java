/*
 * Keeps one block-list filter, a token set plus a timestamp, for each subclass, and mirrors it in
 * the local database under the record id "Set". onLoad must run first, because it assigns store
 * and fills filter from the stored row. After that, setFilter and takeFilter write or delete the
 * row and swap the cached filter, returning a PermissionSplit of the previous filter and the new
 * tokens. removeUser edits the cached filter in place. onReset clears only the cache and leaves
 * the row in storage.
 */
package app.db.roster;

import app.localdb.storage.LocalDbHelper;
import app.localdb.storage.SetKind;
import app.sync.model.PermissionSplit;
import app.sync.model.Tagged;
import app.sync2.Module;
import app.sync2.SyncService;
import app.token.Token;

/**
 * 保存本地db数据的基类
 */
public abstract class RosterBase extends Module implements RosterKind {

    /**
     * Null means nothing is loaded or stored; readers go through getFilter, which turns null into
     * RosterFilter.EMPTY.
     */
    public Tagged filter;
    /**
     * Roster code that setFilter and takeFilter turn into a SetKind with SetKind.fromRosterCode.
     */
    public byte kind;
    /**
     * Storage kind read by onLoad and rewritten by removeUser.
     */
    public SetKind key;
    public LocalDbHelper store;

    public RosterBase(byte kind, SetKind key) {
        this.kind = kind;
        this.key = key;
    }

    @Override
    public synchronized void onReset() {
        filter = null;
    }

    @Override
    public synchronized void onLoad() {
        // The write methods use store, so they need this assignment from onLoad before they are
        // called.
        store = SyncService.INSTANCE.localDbCentral.db;
        store.forEachRecord(key, new LocalDbHelper.RowCallback() {
            @Override
            public boolean onRow(SetKind kind, String id, byte[] update, byte[] meta) {
                kind.isSetBased();
                // Each row visited replaces filter, so if several rows come back the last one
                // wins.
                filter = new RosterFilter(update, meta, false);
                return true;
            }
        });
    }

    public final synchronized PermissionSplit setFilter(Token[] tokens, long timestamp) {
        SyncService.updateUiThreadFlag();

        final SetKind kind = SetKind.fromRosterCode(this.kind);
        kind.isSetBased();
        RosterFilter edit = new RosterFilter(tokens, timestamp, false);

        Tagged filter = this.filter;

        // Whether to insert or update is decided by the cached filter, not by looking in storage.
        if (filter == null)
            store.insertRecord(kind, "Set", edit.serializeBlocks(), edit.serializeTimestamp());
        else
            store.updateRecord(kind, "Set", edit.serializeBlocks(), edit.serializeTimestamp());

        this.filter = edit;
        // Pairs the previous filter, which is null when none was cached, with the tokens just
        // stored.
        return new PermissionSplit(filter, tokens);
    }

    public final synchronized long getTimestamp() {
        SyncService.updateUiThreadFlag();

        Tagged filter = getFilter();
        // When no filter is set, this reads EMPTY and returns 0.
        return ((RosterFilter) filter).timestamp;
    }

    public final synchronized Tagged getFilter() {
        return filter == null ? RosterFilter.EMPTY : filter;
    }

    public final synchronized PermissionSplit takeFilter() {
        SyncService.updateUiThreadFlag();

        final SetKind kind = SetKind.fromRosterCode(this.kind);
        store.deleteRecord(kind, "Set");

        Tagged filter = this.filter;

        this.filter = null;

        // Passes null as the token list, since nothing replaces the removed filter.
        return new PermissionSplit(filter, null);
    }

    /**
     * 剔除一个对应的key
     */
    public final synchronized void removeUser(Token shadow) {
        Tagged tagged = this.filter;
        if (tagged != null) {
            RosterFilter updated = (RosterFilter) tagged;
            // Changes the cached set in place and then rewrites the row; with no cached filter
            // nothing is stored or changed.
            updated.blocks.remove(shadow);
            store.updateRecord(key, "Set", updated.serializeBlocks(), updated.serializeTimestamp());
        }
    }
}
