/*
 * Gathers data for the chat list screens and updates a count badge. The favourites are one
 * SourceItem per token in the sync service's lruStorage. The picker lists come from one
 * ItemListBuilder run twice, once in GROUPS mode and once in CHANNELS mode. The badge is shown or
 * hidden from a plain count. The methods share no state and can be called in any order.
 */
package app.ui.util;

import android.view.View;

import com.lorvalix.view.base.emoji.EmojiTextView;

import app.channel.list.ItemListBuilder;
import app.library.tree.ItemContainer;
import app.library.tree.SourceItem;
import app.sync2.SyncService;
import app.token.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Helpers of the chat lists: the favourite (starred) polls, the group and channel lists of the
 * pickers and the count badge of a tab.
 */
public class ChatHelper {

    /**
     * The starred polls, one row each; starring keeps them in the local store's recent-polls set.
     */
    public static List<SourceItem> loadFavoritePolls() {
        // getAll may give null, which is treated as an empty store, so the result is an empty list
        // and never null.
        Token[] ids = SyncService.INSTANCE.lruStorage.getAll();
        List<SourceItem> items = new ArrayList<>(ids == null ? 0 : ids.length);
        if (ids != null) {
            for (Token id : ids) {
                items.add(new SourceItem(id));
            }
        }
        return items;
    }

    /**
     * The anchor's groups into lists[0] and its channels into lists[1], each null when empty,
     * built with the same keys and filter flags as a ChannelQuery (no dimming).
     */
    public static void syncGroups(ItemContainer[] lists, Token anchor, HashSet<Token> excludedKeys, HashSet<Token> includedKeys,
                                  boolean skipGroups, boolean filterHidden, boolean requireFavorite, boolean requireUnread,
                                  boolean excludeSubscribed, boolean excludeLocked, boolean includeChildren, boolean excludeMatching) {
        // The argument passed as false is the builder's dimming flag; all other flags are passed
        // through in ChannelQuery's order.
        ItemListBuilder builder = new ItemListBuilder(anchor, excludedKeys, includedKeys, skipGroups, filterHidden,
                requireFavorite, requireUnread, excludeSubscribed, false, excludeLocked, includeChildren, excludeMatching);
        // A one-slot out array that buildItemList fills. Each run overwrites list[0], so its
        // result is copied into lists before the next run; lists must have at least two slots.
        ItemContainer[] list = new ItemContainer[1];
        builder.buildItemList(list, ItemListBuilder.ListMode.GROUPS);
        lists[0] = list[0];
        builder.buildItemList(list, ItemListBuilder.ListMode.CHANNELS);
        lists[1] = list[0];
    }

    /**
     * Shows the count on the badge, or hides the badge when there is nothing to count.
     */
    public static void setVoteCount(EmojiTextView indicator, int count) {
        // Zero and negative counts both hide the badge. GONE also frees its layout space, so the
        // tab text does not keep a gap.
        if (count > 0) {
            indicator.setText(String.valueOf(count));
            indicator.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.GONE);
        }
    }
}
