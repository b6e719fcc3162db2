package app.ui.util;

import android.view.View;

import com.lorvalix.view.base.emoji.EmojiTextView;

import app.library.tree.SourceItem;
import app.sync2.SyncService;
import app.token.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the chat lists: the favourite (starred) polls and the count badge of a tab.
 */
public class ChatHelper {

    /**
     * The starred polls, one row each; starring keeps them in the local store's recent-polls set.
     */
    public static List<SourceItem> loadFavoritePolls() {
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
     * Shows the count on the badge, or hides the badge when there is nothing to count.
     */
    public static void setVoteCount(EmojiTextView indicator, int count) {
        if (count > 0) {
            indicator.setText(String.valueOf(count));
            indicator.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.GONE);
        }
    }
}
