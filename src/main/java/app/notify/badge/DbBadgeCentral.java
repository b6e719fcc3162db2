package app.notify.badge;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.store.ChatMessage;
import app.enterprise.EnterpriseFacet;
import app.media.ComparablePlayable;
import app.sync2.Module;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unread counts per chat, read from the message table: incoming messages (another sender) still
 * in states 12 and 13 (the new messages the notification shows), which a read moves on (to 14, or
 * 15 for a channel). Counts are reloaded lazily: refresh only marks them stale,
 * fireReloadIfPending reads them again.
 */
public class DbBadgeCentral extends Module {

    public static final String unreadByChatQuery =
            "select a, count(*) from t1 where h > 11 and h < 14 and e != 56 and (d is null or d != ?) group by a";

    public volatile boolean reloadPending = true;
    public Map<Token, Integer> unreadByChat = Collections.emptyMap();
    public int unreadTotal;

    @Override
    public String getName() {
        return "DbBadgeCentral";
    }

    @Override
    public void onLoad() {
        refresh();
    }

    @Override
    public synchronized void onReset() {
        unreadByChat = Collections.emptyMap();
        unreadTotal = 0;
        reloadPending = true;
    }

    /**
     * Marks the counts stale and has the summary notification rebuilt from them.
     */
    public void refresh() {
        reloadPending = true;
        if (SyncService.INSTANCE.notificationCenter != null) {
            SyncService.INSTANCE.notificationCenter.scheduleDisplay();
        }
    }

    /**
     * A message just stored changes its chat's count.
     */
    public void add(ChatMessage message) {
        refresh();
    }

    /**
     * The newest unread messages not yet dismissed from the notification, newest first.
     */
    public List<ComparablePlayable> getAll() {
        return SyncService.INSTANCE.messages.store.loadNewNotifyMessages();
    }

    public synchronized void fireReloadIfPending() {
        if (!reloadPending) {
            return;
        }
        reloadPending = false;
        Map<Token, Integer> counts = new HashMap<>();
        int total = 0;
        // The store's own reads close the database when done, so this one holds the store's lock too.
        try {
            synchronized (SyncService.INSTANCE.messages.store) {
                SQLiteDatabase db = SyncService.INSTANCE.messages.store.getReadableDatabase();
                Cursor c = db.rawQuery(unreadByChatQuery, new String[]{String.valueOf(ActivityLauncher.getSingleUserId())});
                try {
                    while (c.moveToNext()) {
                        Token chatId = ActivityLauncher.pollIdFromString(c.getString(0));
                        int count = c.getInt(1);
                        if (chatId != null) {
                            counts.put(chatId, count);
                            total += count;
                        }
                    }
                } finally {
                    c.close();
                }
            }
        } catch (RuntimeException e) {
            AppLogger.logError(e, "DbBadgeCentral.reload");
        }
        unreadByChat = counts;
        unreadTotal = total;
    }

    public synchronized int getUnreadTotal() {
        return unreadTotal;
    }

    /**
     * Unread messages of one chat, or with a null chat of every chat of the enterprise (a null
     * enterprise meaning the chats outside all enterprises).
     */
    public synchronized int countFor(Token enterpriseChat, Token chatId) {
        if (chatId != null) {
            Integer count = unreadByChat.get(chatId);
            return count == null ? 0 : count;
        }
        Set<Token> enterpriseChats = new HashSet<>();
        if (enterpriseChat != null) {
            EnterpriseFacet facet = SyncService.INSTANCE.enterpriseCentral.getFacetFor(enterpriseChat);
            if (facet == null) {
                return 0;
            }
            addChatsOf(facet, enterpriseChats);
        } else {
            for (EnterpriseFacet facet : SyncService.INSTANCE.enterpriseCentral.getFacetList()) {
                addChatsOf(facet, enterpriseChats);
            }
        }
        int count = 0;
        for (Map.Entry<Token, Integer> entry : unreadByChat.entrySet()) {
            if (enterpriseChats.contains(entry.getKey()) == (enterpriseChat != null)) {
                count += entry.getValue();
            }
        }
        return count;
    }

    public int getUnreadCount(Token enterpriseChat) {
        return countFor(enterpriseChat, null);
    }

    public Tabs tabsFor(Token enterpriseChat) {
        return new Tabs(countFor(enterpriseChat, null));
    }

    public static void addChatsOf(EnterpriseFacet facet, Set<Token> chats) {
        chats.add(facet.getChatId());
        chats.addAll(facet.getAdminChats());
        chats.addAll(facet.getContactChats());
    }

    /**
     * The unread count shown on an enterprise's row.
     */
    public static class Tabs {
        public final int unread;

        public Tabs(int unread) {
            this.unread = unread;
        }

        public boolean hasBadge() {
            return unread > 0;
        }
    }
}
