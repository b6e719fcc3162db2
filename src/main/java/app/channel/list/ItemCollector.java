/*
 * Decides whether one source token goes into a caller's item list at a given position. The current
 * user's token, hidden tokens and blocked profiles are skipped, and when a pinned set is given,
 * only pinned tokens pass; a null hidden or pinned set turns that check off.
 */
package app.channel.list;

import app.library.tree.Item;
import app.library.tree.SourceItem;
import app.sync.chat.SyncChatHandler;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolConstants;

import java.util.List;
import java.util.Set;

public class ItemCollector {
    /**
     * Read once when the collector is created, so a later change of user is not seen by an
     * existing instance.
     */
    public Token homeKey = ActivityLauncher.getSingleUserId();
    public Set<Token> hiddenKeys;
    public Set<Token> pinnedKeys;

    public ItemCollector(Set<Token> hiddenKeys, Set<Token> pinnedKeys) {
        this.hiddenKeys = hiddenKeys;
        this.pinnedKeys = pinnedKeys;
    }

    public final void insertIfVisible(List<Item> collector, Token source, int index) {
        if (!homeKey.equals(source) &&  (hiddenKeys == null || !hiddenKeys.contains(source)) && !SyncService.INSTANCE.rosterBlockedProfiles.isProfileBlocked(source) && (pinnedKeys == null || pinnedKeys.contains(source))) {
            if (ProtocolConstants.isSystemToken(source)) {
                collector.add(index, new SourceItem(source));
            } else if (SyncCentral.getChatHandler(source) == null) {
                SyncChatHandler.subscribe(source);
            } else {
                collector.add(index, new SourceItem(source));
            }
        }
    }
}
