/*
 * Caches one filter per group token under SetKind.groupChatFilter, with the row id given by
 * String.valueOf(token). onLoad reads the group list from rosterSingleGroup, caches rows for
 * listed multicast tokens, and collects rows for unlisted ids to delete once the pass is over.
 * setFilter appends one token to the stored list. removeFromFilter removes one token and deletes
 * the row when the list ends up empty. getFilter always reads storage, while isBlockedBy looks
 * only at the cache.
 */
package app.db.roster;

import app.localdb.storage.LocalDbHelper;
import app.localdb.storage.SetKind;
import app.sync.model.PermissionSplit;
import app.sync.model.Tagged;
import app.sync2.Module;
import app.sync2.SyncService;
import app.token.Token;
import app.util.ArraySetBase;
import app.util.ArrayUtils;
import app.util.SortedArraySet;
import contact.ProtocolConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 群聊服务
 */
public class RosterGroupChatFilter extends Module {

    /**
     * Keyed by group token; only groups cached at load or written by setFilter or removeFromFilter
     * appear here.
     */
    public Map<Token, Tagged> filters;
    public LocalDbHelper store;

    public RosterGroupChatFilter() {
        filters = new HashMap<>();
    }

    @Override
    public String getName() {
        return "DbRosterGroupChatFilter";
    }

    @Override
    public synchronized void onLoad() {
        // The group list comes from rosterSingleGroup at this point, so that roster's state at
        // load time decides which rows are kept.
        store = SyncService.INSTANCE.localDbCentral.db;
        // Unknown ids are gathered here and deleted after forEachRecord returns, not during the
        // row callback.
        final ArraySetBase junkIds = new SortedArraySet();
        final Set<Token> known = SyncService.INSTANCE.rosterSingleGroup.listGroups();
        store.forEachRecord(SetKind.groupChatFilter, new LocalDbHelper.RowCallback() {
            @Override
            public boolean onRow(SetKind kind, String id, byte[] update, byte[] meta) {
                // An id that does not parse becomes null, which the known set does not contain, so
                // the row is treated as unknown.
                final Token personal = Token.parseTokenOrNull(id);
                // A known but non-multicast token is neither cached nor deleted, so its row stays
                // in storage.
                if (known.contains(personal)) {
                    if (ProtocolConstants.isMulticastToken(personal)) {
                        kind.isSetBased();
                        filters.put(personal, new RosterFilter(update, meta, false));
                    }
                } else {
                    junkIds.add(personal);
                }
                return true;
            }
        });

        // 删除不再属于已知群组的记录
        if (junkIds.size() != 0) {
            // The delete id is built with String.valueOf, the same way rows are written.
            for (Token personal : junkIds.toArray())
                store.deleteRecord(SetKind.groupChatFilter, String.valueOf(personal));
        }
    }

    @Override
    public synchronized void onReset() {
        filters.clear();
    }

    /**
     * 移除过滤数据
     */
    public synchronized void removeFilter(Token source) {
        SyncService.updateUiThreadFlag();
        // Removes the stored row and the cached entry, so isBlockedBy returns false for this
        // source afterwards.
        store.deleteRecord(SetKind.groupChatFilter, String.valueOf(source));
        filters.remove(source);
    }


    /**
     * Builds a new RosterFilter from the stored row on every call without touching the cache; a
     * missing row gives EMPTY.
     */
    public final Tagged getFilter(Token source) {
        SyncService.updateUiThreadFlag();

        SetKind kind = SetKind.groupChatFilter;
        LocalDbHelper.Record rec = store.findRecord(kind, String.valueOf(source));
        if (rec == null) return RosterFilter.EMPTY;

        return new RosterFilter(rec.payload, rec.meta, false);
    }

    /**
     * 设置个人的消息过滤数据
     */
    public synchronized PermissionSplit setFilter(Token source, Token shadow, long timestamp) {
        SyncService.updateUiThreadFlag();

        SetKind kind = SetKind.groupChatFilter;
        Tagged tagged = getFilter(source);
        // The new token is appended to the stored list; for example, a stored [A, B] with shadow C
        // becomes [A, B, C].
        Token[] shadowUsers = ArrayUtils.appendElement(((RosterFilter) tagged).getUsers(), shadow);
        kind.isSetBased();
        RosterFilter edit = new RosterFilter(shadowUsers, timestamp, false);
        // The list came from storage, but insert versus update is decided by whether the source is
        // cached.
        Tagged originTagged = filters.get(source);

        if (originTagged == null)
            store.insertRecord(kind, String.valueOf(source), edit.serializeBlocks(), edit.serializeTimestamp());
        else
            store.updateRecord(kind, String.valueOf(source), edit.serializeBlocks(), edit.serializeTimestamp());
        filters.put(source, edit);
        // Pairs the previously cached filter, null if there was none, with the full new list and
        // not just the added token.
        return new PermissionSplit(originTagged, shadowUsers);
    }

    /**
     * 从缓存中删除一个对应的key
     */
    public synchronized void removeFromFilter(final Token source, final Token shadow, final long timestamp) {
        SyncService.updateUiThreadFlag();

        SetKind kind = SetKind.groupChatFilter;
        final Tagged tagged = getFilter(source);
        Token[] original = ((RosterFilter) tagged).getUsers();
        // The filter is kept in the order its entries were added, so it is searched in full; a
        // negative index leaves the array unchanged.
        int index = ArrayUtils.indexOfElement(original, shadow);
        // For example, removing B from [A, B, C] gives index 1 and [A, C]; removing an absent D
        // gives -1, and the row is still rewritten with the new timestamp.
        Token[] updated = index < 0 ? original : ArrayUtils.removeElementAt(original, index);
        // An empty result, which includes an empty stored list with no match, deletes both the row
        // and the cache entry instead of storing an empty filter.
        if (updated.length == 0) {
            store.deleteRecord(kind, String.valueOf(source));
            filters.remove(source);
        } else {
            kind.isSetBased();
            RosterFilter edit = new RosterFilter(updated, timestamp, false);

            final Tagged cur = filters.get(source);
            if (cur == null)
                store.insertRecord(kind, String.valueOf(source), edit.serializeBlocks(), edit.serializeTimestamp());
            else
                store.updateRecord(kind, String.valueOf(source), edit.serializeBlocks(), edit.serializeTimestamp());
            filters.put(source, edit);
        }
    }

    /**
     * 聊天是否是被shadowToken屏蔽掉的
     */
    public synchronized boolean isBlockedBy(Token from, Token shadowToken) {
        // Only cached filters count, so a group skipped at load never blocks anyone here.
        return filters.containsKey(from) && ((RosterFilter) filters.get(from)).isBlocked(shadowToken);
    }
}
