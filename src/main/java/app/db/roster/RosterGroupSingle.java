/*
 * Caches one member filter per group token under SetKind.groupMembers, using the same load and
 * clean-up pass as the group chat filter. getFilter looks only at the cache, while
 * getOrCreateFilter falls back to storage and caches what it finds. setFilter replaces the whole
 * member list. It inserts when the current filter is the shared EMPTY instance and updates
 * otherwise. findGroupsBlocking checks every listed group against the cache.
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
import app.util.SortedArraySet;
import contact.ProtocolConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 聊天过滤服务
 */
public class RosterGroupSingle extends Module {

    public Map<Token, Tagged> filters;
    public LocalDbHelper store;

    public RosterGroupSingle() {
        filters = new HashMap<>();
    }

    @Override
    public String getName() {
        return "DbRosterGroupSingle";
    }

    /**
     * Looks only at the cache; a group that was never loaded or created reads as EMPTY here.
     */
    public synchronized Tagged getFilter(Token groupToken) {
        Tagged filter = filters.get(groupToken);
        return filter == null ? RosterFilter.EMPTY : filter;
    }

    @Override
    public synchronized void onReset() {
        filters.clear();
    }

    @Override
    public synchronized void onLoad() {
        store = SyncService.INSTANCE.localDbCentral.db;
        final ArraySetBase junkIds = new SortedArraySet();
        final Set<Token> known = SyncService.INSTANCE.rosterSingleGroup.listGroups();
        store.forEachRecord(SetKind.groupMembers, new LocalDbHelper.RowCallback() {
            @Override
            public boolean onRow(SetKind kind, String id, byte[] update, byte[] meta) {
                // An id that cannot be parsed gives null, which is not in the known set, so that
                // row is deleted.
                final Token personal = Token.parseTokenOrNull(id);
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
            // Rows are deleted after the pass, with ids built by String.valueOf as they were
            // written.
            for (Token personal : junkIds.toArray())
                store.deleteRecord(SetKind.groupMembers, String.valueOf(personal));
        }
    }

    /**
     * 找出过滤数据中包含该token的群组
     */
    public synchronized List<Token> findGroupsBlocking(Token token) {
        // Groups with no cached filter get EMPTY, which blocks no token.
        final Set<Token> groupTokens = SyncService.INSTANCE.rosterSingleGroup.listGroups();
        final List<Token> out = new ArrayList<>(groupTokens.size());
        for (Token groupToken : groupTokens) {
            Tagged filter = getFilter(groupToken);
            if (((RosterFilter) filter).isBlocked(token))
                out.add(groupToken);
        }
        return out;
    }

    /**
     * 得到对应的时间戳
     */
    public synchronized long getTimestamp(Token groupToken) {
        SyncService.updateUiThreadFlag();

        // Can fill the cache as a side effect; a group with no stored row returns 0.
        Tagged filter = getOrCreateFilter(groupToken);
        return ((RosterFilter) filter).timestamp;
    }

    /**
     * 得到过滤类
     */
    public final Tagged getOrCreateFilter(Token groupToken) {
        Tagged filter = filters.get(groupToken);
        if (filter == null) {
            //在lcoal表中找到记录创建的filter并加入到filters做缓存
            SetKind kind = SetKind.groupMembers;
            LocalDbHelper.Record record = store.findRecord(kind, String.valueOf(groupToken));
            if (record == null)
                filter = RosterFilter.EMPTY;
            else
                filter = new RosterFilter(record.payload, record.meta, false);

            // EMPTY is cached too, so a missing row is not looked up again. setFilter's identity
            // check depends on this.
            filters.put(groupToken, filter);
        }
        return filter;
    }

    /**
     * 根据roster, group token, timestamp设置过滤类，并写入本地表记录下这段数据
     *
     * @param groupToken 群组token
     * @param roster     成员token？
     * @param timestamp  时间戳
     */
    public synchronized PermissionSplit setFilter(Token groupToken, Token[] roster, long timestamp) {
        SyncService.updateUiThreadFlag();

        SetKind kind = SetKind.groupMembers;
        kind.isSetBased();
        RosterFilter edit = new RosterFilter(roster, timestamp, false);
        Tagged filter = getOrCreateFilter(groupToken);

        // Identity comparison: only the shared EMPTY instance means no row exists yet, so the
        // record is inserted.
        if (filter == RosterFilter.EMPTY)
            store.insertRecord(kind, String.valueOf(groupToken), edit.serializeBlocks(), edit.serializeTimestamp());
        else
            store.updateRecord(kind, String.valueOf(groupToken), edit.serializeBlocks(), edit.serializeTimestamp());

        filters.put(groupToken, edit);
        // The previous filter is EMPTY rather than null when the group had no record.
        return new PermissionSplit(filter, roster);
    }


    /**
     * 删除对应的Group Filter数据
     */
    public synchronized void removeFilter(Token source) {
        SyncService.updateUiThreadFlag();
        SetKind kind = SetKind.groupMembers;
        // Deletes the row before dropping the cache entry; a later getOrCreateFilter will then
        // cache EMPTY.
        store.deleteRecord(kind, String.valueOf(source));
        filters.remove(source);
    }
}
